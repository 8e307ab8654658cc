/*
 * Holds a byte FIFO in a fixed ring of BLOCK_SIZE blocks, taking blocks on demand from a static
 * pool shared by every instance and returning them as reads, skips or clear pass them. The read
 * position (readBlock, readOffset) and write position (writeBlock, writeOffset) define the
 * contents, and available() derives the byte count from their difference. Only the pool methods
 * are synchronized.
 */
package com.zaldatix;

import java.io.IOException;
import java.io.OutputStream;

public class RingBuffer {
    public static final int POOL_CAPACITY = 100;
    public static final int BLOCK_SIZE = 1024;

    byte[][] blocks;
    short readBlock, readOffset, writeBlock, writeOffset;

    /**
     * Up to POOL_CAPACITY spare blocks; recycleBlock drops any block returned once the pool is
     * full.
     */
    static byte[][] blockPool = new byte[POOL_CAPACITY][];
    static int poolSize = 0;


    public RingBuffer(int nBlocks) {
	blocks = new byte[nBlocks][];
	readBlock = readOffset = writeBlock = writeOffset = 0;
    }

    public void clear() {
	for (int i =0; i < blocks.length; i++) {
	    if (blocks[i] != null) {
		recycleBlock(blocks[i]);
		blocks[i] = null;
	    }
	}
	readBlock = readOffset = writeBlock = writeOffset = 0;
    }

    public boolean writeTo(int offset, int len, OutputStream out) 
	throws IOException {

	// Peeks without consuming: the read position is left untouched, and false means too few bytes
	// are buffered.
	if ((offset + len) > available()) return false;

	// Advance our pos pointer by offset bytes
	int pos = readBlock;
	int posOffset = readOffset;
	// Example: readOffset 1000 and offset 30 leaves 24 bytes in the block, so offset becomes 6 and
	// the walk ends at posOffset 6 of the next block.
	while (offset > 0) {
	    if (offset < (BLOCK_SIZE - posOffset)) {
		posOffset += offset;
		break;
	    }
	    offset -= (BLOCK_SIZE - posOffset);
	    posOffset = 0;
	    pos += 1;
	    if (pos == blocks.length) pos = 0;
	}

	// Now start writing data out
	int remaining = len;
	while (remaining > 0) {
	    int remainingInBlock = BLOCK_SIZE - posOffset;
	    if (remainingInBlock > remaining)
		remainingInBlock = remaining;

	    out.write(blocks[pos], posOffset, remainingInBlock);
	    remaining -= remainingInBlock;
	    posOffset += remainingInBlock;
	    if (posOffset == BLOCK_SIZE) {
		posOffset = 0;
		pos += 1;
		if (pos == blocks.length) pos = 0;
	    }
	}

	return true;
    }
    
    /** Return amount of data available for reading */
    public int available() {
	// Wraps negative differences by the capacity. Example with 4 blocks: read at 3:100 and write
	// at 1:50 gives -2098, plus 4096, which is 1998.
	int numBytesFilled = (writeBlock - readBlock) * BLOCK_SIZE
	    + writeOffset - readOffset;
	if (numBytesFilled < 0)
	    numBytesFilled += blocks.length * BLOCK_SIZE;
	return numBytesFilled;
    }

    /**
     * A pooled block may hold stale bytes, but readers only reach positions that write() has
     * filled.
     */
    static synchronized byte[] obtainBlock() {
	if (poolSize == 0) 
	    return new byte[BLOCK_SIZE];
	else
	    return blockPool[--poolSize];
    }

    public int read() {
	int nAvail = available();
	if (nAvail == 0) return -1;
		
	// The mask maps the byte to 0..255, so -1 can signal an empty buffer.
	int ret = blocks[readBlock][readOffset++] & 0x000000FF;
	if (readOffset == BLOCK_SIZE) {
	    // If the writer has wrapped into this same block, its front holds newer unread data, so
	    // the block is kept.
	    if (writeBlock != readBlock) {
		recycleBlock(blocks[readBlock]);
		blocks[readBlock] = null;
	    }
	    readOffset = 0; readBlock++;
	    if (readBlock == blocks.length) readBlock = 0;
	}
	return ret;
    }

    public int readInto(byte[] out, int offset, int len) {
	int nAvail = available();
	// Unlike read(), an empty buffer yields 0 rather than -1.
	if (nAvail == 0) return 0;
	if (len > nAvail) len = nAvail;
	int ret = len;
	while (len > 0) {
	    int remainingInBlock = (BLOCK_SIZE - readOffset);
	    if (remainingInBlock > len) remainingInBlock = len;

	    System.arraycopy(blocks[readBlock], readOffset, 
			     out, offset, remainingInBlock);
	    offset += remainingInBlock;
	    len -= remainingInBlock;
	    readOffset += remainingInBlock;
	    
	    if (readOffset == BLOCK_SIZE) {
		if (writeBlock != readBlock) {
		    recycleBlock(blocks[readBlock]);
		    blocks[readBlock] = null;
		}
		readOffset = 0; readBlock++;
		if (readBlock == blocks.length) readBlock = 0;
	    }
	}
	return ret;
    }

    /* Just move buffer pointers ahead n bytes, but recycle any fully
       read out buffers */ 
    public void skip(int n) {
	int nAvail = available();
	if (n > nAvail) n = nAvail;

	while (n > 0) {
	    int remainingInBlock = (BLOCK_SIZE - readOffset);
	    if (n < remainingInBlock) {
		readOffset += n;
		return;
	    }
	    n -= remainingInBlock;
	    // A block shared with the writer is also freed when writeOffset is 0, since it holds
	    // nothing newer and write() obtains a fresh block there once the reader has moved on.
	    if (writeBlock != readBlock || writeOffset == 0) { 
		recycleBlock(blocks[readBlock]);
		blocks[readBlock] = null;
	    }
	    readOffset = 0; readBlock++;
	    if (readBlock == blocks.length) readBlock = 0;
	}
    }


    static synchronized void recycleBlock(byte[] block) {
	if (poolSize == POOL_CAPACITY)
	    return;
	blockPool[poolSize++] = block;
    }

    public int freeSpace() { 
	// One byte is kept unused, so a full ring never makes the write position equal the read
	// position, which available() would report as empty; 4 blocks therefore hold at most 4095
	// bytes.
	return blocks.length * BLOCK_SIZE - available() - 1;
    }

    public boolean write(byte[] data, int offset, int len) {
	// All or nothing: nothing is copied unless the whole of len fits.
	if (freeSpace() < len) return false;
	while (len > 0) {
	    int remainingInBlock = (BLOCK_SIZE - writeOffset);
	    if (remainingInBlock > len) remainingInBlock = len;

	    // Writing at offset 0 needs a new block, except when the writer has wrapped into the block
	    // the reader is partway through, whose tail still holds unread bytes.
	    if (writeOffset==0 && (writeBlock != readBlock || readOffset == 0))
		    blocks[writeBlock] = obtainBlock();
	    System.arraycopy(data, offset, blocks[writeBlock], 
			     writeOffset, remainingInBlock);
	    offset += remainingInBlock;
	    len -= remainingInBlock;
	    writeOffset += remainingInBlock;

	    if (writeOffset == BLOCK_SIZE) {
		writeOffset = 0; writeBlock++;
		if (writeBlock == blocks.length) writeBlock = 0;
	    }
	}
	return true;
    }
}
