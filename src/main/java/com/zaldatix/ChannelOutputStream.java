package com.zaldatix;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Writes to a socket's channel: the bytes go into its outputBuffer, blocking while it is full, and
 * the ChannelHandler is woken to send them.
 */
class ChannelOutputStream extends OutputStream {

	private final ZaldatixSocket socket;

	ChannelOutputStream(ZaldatixSocket s) {
		socket = s;
	}

	public void write(int b) throws IOException {
		write(new byte[] { (byte)b }, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			synchronized (socket) {
				if (socket.outputBuffer == null || socket.connectFailed
						|| socket._state == ZaldatixSocket.STATE_CLOSED || socket._state == ZaldatixSocket.STATE_CLOSING)
					throw new IOException("Socket is closed");
				int n = Math.min(len, socket.outputBuffer.freeSpace());
				if (n > 0) {
					socket.outputBuffer.write(b, off, n);
					socket.bytesSent += n;
					socket.trafficDirty = true;
					off += n;
					len -= n;
				}
				else {
					ChannelHandler.wakeUp();
					try {
						socket.wait();
					}
					catch (InterruptedException e) {
						throw new InterruptedIOException("Write interrupted");
					}
				}
			}
		}
		ChannelHandler.wakeUp();
	}
}
