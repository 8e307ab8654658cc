package com.zaldatix;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The thread that reads the gateway's frames from the current session: OPENED connects a socket,
 * FAILED fails its open, DATA fills its inputBuffer and CLOSE ends it. A lost connection ends
 * every channel. There is never more than one reader on a session.
 */
class Reader implements Runnable {

	private static Thread thread = null;
	private static ClientSession session = null;
	private static boolean stopRequested = false;
	private static int serial = 0;

	private final ClientSession mySession;

	private Reader(ClientSession s) {
		mySession = s;
	}

	/**
	 * Nothing to do: the call loads the class, so it is there when it is needed.
	 */
	static void ensureLoaded() {
	}

	/**
	 * Starts a reader on the current session, unless one already reads it.
	 */
	static synchronized void start(Watcher w) {
		ClientSession current = ClientSession.current();
		if (current == null)
			return;
		if (thread != null && thread.isAlive()) {
			if (session == current) {
				stopRequested = false;
				return;
			}
			Util.killThread(thread);
		}
		stopRequested = false;
		session = current;
		thread = new Thread(w == null ? null : w.getThreadGroup(), new Reader(current), "Zaldatix reader " + serial++);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * With kill, or when its session is gone, the thread is ended at once. A reader of the live
	 * session ends after the frame it waits for, so the stream is never left inside a frame.
	 */
	static synchronized void stop(boolean kill) {
		if (thread == null)
			return;
		if (kill || session != ClientSession.current() || session.isClosed()) {
			Util.killThread(thread);
			thread = null;
			session = null;
		}
		else
			stopRequested = true;
	}

	/**
	 * Restarts the session when there is none for the open channels; if that fails, ClientSession
	 * ends them all.
	 */
	static void reinit() {
		if (ClientSession.current() == null)
			ClientSession.start();
	}

	/**
	 * The Watcher's action for the reader: 0 when all is well or no channel is open,
	 * ACTION_RESET_READER when the reader reads a session that is no longer current,
	 * ACTION_RECONNECT when channels are open on a session that nobody reads, ACTION_REINIT when
	 * channels are open without a session.
	 */
	static synchronized int checkConnectionStatus() {
		ClientSession current = ClientSession.current();
		boolean alive = thread != null && thread.isAlive();
		if (alive && session != current)
			return Watcher.ACTION_RESET_READER;
		if (!ZaldatixSocket.hasOpenChannels())
			return 0;
		if (current == null)
			return Watcher.ACTION_REINIT;
		if (!alive || stopRequested)
			return Watcher.ACTION_RECONNECT;
		return 0;
	}

	public void run() {
		DataInputStream in = mySession.input;
		try {
			for (;;) {
				synchronized (Reader.class) {
					if (thread != Thread.currentThread() || stopRequested)
						break;
				}
				int type = in.readUnsignedByte();
				short id = in.readShort();
				byte[] payload = new byte[in.readUnsignedShort()];
				in.readFully(payload);
				ZaldatixSocket s = ZaldatixSocket.getChannel(id);
				if (s != null)
					dispatch(s, type, payload);
			}
		}
		catch (IOException e) {
			boolean lost;
			synchronized (Reader.class) {
				lost = thread == Thread.currentThread() && session == ClientSession.current();
			}
			if (lost) {
				Logger.log("src/Reader.java", 118, 4, "Connection to the gateway lost: " + e);
				ZaldatixSocket.closeAllWithReason("Connection to the gateway lost");
			}
		}
		synchronized (Reader.class) {
			if (thread == Thread.currentThread()) {
				thread = null;
				session = null;
			}
		}
	}

	private static void dispatch(ZaldatixSocket s, int type, byte[] payload) {
		if (type == ClientSession.CLOSE) {
			// The buffered input stays readable; then the stream ends.
			s.destroy();
			return;
		}
		synchronized (s) {
			if (type == ClientSession.OPENED) {
				if (s._state == ZaldatixSocket.STATE_OPENING)
					s._state = ZaldatixSocket.STATE_CONNECTED;
			}
			else if (type == ClientSession.FAILED)
				s.connectFailed = true;
			else if (type == ClientSession.DATA) {
				while (s.inputBuffer.freeSpace() < payload.length && s._state != ZaldatixSocket.STATE_CLOSED
						&& s._state != ZaldatixSocket.STATE_CLOSING) {
					try {
						s.wait();
					}
					catch (InterruptedException e) {
						return;
					}
				}
				s.inputBuffer.write(payload, 0, payload.length);
				s.bytesIn += payload.length;
				s.bytesReceived += payload.length;
				s.trafficDirty = true;
				ZaldatixSocket._nBytesIn += payload.length;
				ZaldatixSocket._nChunksIn++;
			}
			s.notifyAll();
		}
		// Nobody else frees the slot of a failed open: its opener gets an exception.
		if (type == ClientSession.FAILED)
			s.destroy();
	}
}
