package com.zaldatix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The FIFO under the socket streams. */
public class RingBufferTest {

    @Test
    public void wrapsAround() {
        RingBuffer ring = new RingBuffer(2);
        byte[] data = new byte[1500];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        byte[] out = new byte[1500];
        assertTrue(ring.write(data, 0, 1500));
        assertEquals(1500, ring.readInto(out, 0, 1500));
        // The second write runs past the end of the second block into the first.
        assertTrue(ring.write(data, 0, 1500));
        assertEquals(1500, ring.available());
        assertFalse(ring.write(data, 0, ring.freeSpace() + 1));
        assertEquals(0, ring.read());
        ring.skip(99);
        assertEquals(1400, ring.readInto(out, 100, 1500));
        for (int i = 0; i < 100; i++)
            out[i] = (byte) i;
        assertArrayEquals(data, out);
        assertEquals(0, ring.available());
        // clear drops what is buffered and starts over from the first block.
        ring.write(data, 0, 1500);
        ring.clear();
        assertEquals(0, ring.available());
        assertTrue(ring.write(data, 0, 1500));
        assertEquals(1500, ring.readInto(out, 0, 1500));
        assertArrayEquals(data, out);
    }
}
