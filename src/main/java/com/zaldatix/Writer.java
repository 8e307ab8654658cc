package com.zaldatix;

/**
 * The thread that sends what ChannelHandler finds to send: it waits for ChannelHandler.wakeUp()
 * and then walks the channel table onto the session's connection. The Watcher restarts it when it
 * is not running.
 */
class Writer implements Runnable {

	private static Thread thread = null;
	private static boolean stopRequested = false;
	private static int serial = 0;

	/**
	 * Nothing to do: the call loads the class, so it is there when it is needed.
	 */
	static void ensureLoaded() {
	}

	static synchronized boolean isRunning() {
		return thread != null && thread.isAlive() && !stopRequested;
	}

	/**
	 * Starts the thread, or keeps the one that is still alive; there is never a second one.
	 */
	static synchronized void restart() {
		stopRequested = false;
		if (thread != null && thread.isAlive())
			return;
		Watcher w = Watcher.watcher();
		thread = new Thread(w == null ? null : w.getThreadGroup(), new Writer(), "Zaldatix writer " + serial++);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The thread ends before its next walk; a walk in progress is finished, so no frame is cut.
	 */
	static synchronized void stop() {
		stopRequested = true;
		if (thread != null)
			thread.interrupt();
	}

	public void run() {
		for (;;) {
			synchronized (Writer.class) {
				if (thread != Thread.currentThread() || stopRequested) {
					if (thread == Thread.currentThread())
						thread = null;
					return;
				}
			}
			try {
				ChannelHandler.waitForWork();
			}
			catch (InterruptedException e) {
				continue;
			}
			ChannelHandler.walk();
		}
	}
}
