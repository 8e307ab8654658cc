package com.zaldatix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Turns the state of the channel table into frames for the gateway. wakeUp() marks work for the
 * Writer, whose thread then walks the table: an IDLE socket is sent OPEN and becomes OPENING,
 * pending output goes out as DATA, and a CLOSING socket is sent its remaining data and CLOSE and
 * is destroyed.
 */
class ChannelHandler {

	private static final Object lock = new Object();
	private static boolean pending = false;

	static void wakeUp() {
		synchronized (lock) {
			pending = true;
			lock.notifyAll();
		}
	}

	/**
	 * Drops the work that was asked for and not yet done.
	 */
	static void reset() {
		synchronized (lock) {
			pending = false;
		}
	}

	/**
	 * Blocks the Writer until wakeUp() was called, and takes that work.
	 */
	static void waitForWork() throws InterruptedException {
		synchronized (lock) {
			while (!pending)
				lock.wait();
			pending = false;
		}
	}

	/**
	 * One pass over the channel table. Walks never overlap, so frames never interleave.
	 */
	static synchronized void walk() {
		ClientSession session = ClientSession.current();
		ZaldatixSocket[] table = new ZaldatixSocket[ZaldatixSocket.MAX_CHANNELS];
		int count = ZaldatixSocket.copyChannels(table);
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (int i = 0; i < count; i++) {
			ZaldatixSocket s = table[i];
			if (s == null)
				continue;
			boolean closing;
			frames.reset();
			try {
				synchronized (s) {
					if (s._state == ZaldatixSocket.STATE_IDLE) {
						// Without a session the open waits for the next walk.
						if (session == null)
							continue;
						byte[] host = s.host.getBytes(StandardCharsets.UTF_8);
						ClientSession.writeHeader(frames, ClientSession.OPEN, s.channel, host.length + 3);
						frames.write(s.serviceType);
						frames.write(s.port >> 8);
						frames.write(s.port);
						frames.write(host);
						s._state = ZaldatixSocket.STATE_OPENING;
					}
					closing = s._state == ZaldatixSocket.STATE_CLOSING;
					if ((closing || s._state == ZaldatixSocket.STATE_CONNECTED) && s.outputBuffer != null) {
						int n;
						while ((n = Math.min(s.outputBuffer.available(), ClientSession.MAX_PAYLOAD)) > 0) {
							ClientSession.writeHeader(frames, ClientSession.DATA, s.channel, n);
							s.outputBuffer.writeTo(0, n, frames);
							s.outputBuffer.skip(n);
							s.bytesOut += n;
							s.chunkCount++;
							ZaldatixSocket._nBytesOut += n;
							ZaldatixSocket._nChunksOut++;
						}
						s.notifyAll(); // a writer blocked on a full buffer goes on
					}
					if (closing)
						ClientSession.writeHeader(frames, ClientSession.CLOSE, s.channel, 0);
				}
				if (session != null && frames.size() > 0)
					session.send(frames.toByteArray(), frames.size());
			}
			catch (IOException e) {
				// The Reader sees the closed connection and ends every channel.
				if (!session.isClosed())
					Logger.log("src/ChannelHandler.java", 96, 4, "Cannot write to the gateway: " + e);
				session.close();
				return;
			}
			if (closing)
				s.destroy();
		}
	}
}
