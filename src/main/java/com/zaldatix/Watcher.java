package com.zaldatix;

/**
 * Watcher periodically checks the reader and the writer and restarts
 * them when needed.  Other code can ask it to perform a repair action
 * through wantAction().
 */
public class Watcher implements Runnable
{
    // Lock used to wake up the watcher thread and to guard the pending action.
    private static Object monitor = new Object();
    // Lock guarding the singleton instance and its thread.
    private static Object stateLock = new Object();
    /**
     * Only one action can be pending, and 0 means none. A newer wantAction() call overwrites an
     * older one that has not been taken yet.
     */
    private static int pendingAction = 0;
    private static String pendingActionArg = "";
    private static int pollIntervalMs = 5000;
    /**
     * With a 5000 ms poll, 30000 ms means six missed passes before the thread is treated as
     * blocked.
     */
    private static int blockedTimeoutMs = 30000;
    /**
     * Shared by group names and thread names, so each name gets a distinct number, e.g. group
     * "Zaldatix 2 0" and then thread "===2 1".
     */
    private static int threadSerial = 0;
    
    private static Watcher instance = null;
    private ThreadGroup threadGroup = null;
    private Thread watcherThread = null;
    /**
     * Zero means no pass has been recorded yet, and the blocked check skips it.
     */
    private long lastHeartbeat = 0;

    static final int ACTION_RESTART_READER  = 1;
    static final int ACTION_RESTART_WRITER  = 2;
    static final int ACTION_RESTART_SOCKETS = 3;
    static final int ACTION_RESET_READER    = 4;
    static final int ACTION_RECONNECT       = 5;
    static final int ACTION_REINIT          = 6;
    
    
    /**
     * Disallow instantiation.
     */
    private Watcher()
    {
	Reader.ensureLoaded();	/* Try to make these classes loaded. */
	Writer.ensureLoaded();
    }
    
    /**
     * Stop the watcher and terminate the watcher thread.
     */
    public static void abort()
    {
	if (Logger.isLogging()) {
	    Logger.log("src/Watcher.java", 54, 2,
		       "Abort watcher thread...");
	}
	// We want to disallow Zaldatix internals to open channels, etc.
	ZaldatixSocket.closeAllChannels("No more applets");
	Watcher w = null;
	// Clearing instance under the lock before the wake-up makes the woken thread's loop test fail,
	// so it exits instead of polling again.
	synchronized (stateLock)
	{
	    if (instance == null) {
		Logger.log("src/Watcher.java", 59, 4,
			   "No watcher object");
		return;
	    }
	    w = instance;
	    instance = null;
	}
        synchronized (monitor)
        {
	    // Wake up the watcher thread so it notices it is no longer current.
	    monitor.notifyAll();
	}
	w.stopWatcherThread();
	
	// Reader and writer are stopped only after the watcher is gone, so it cannot start them again.
	Reader.stop(true);
	Writer.stop();
	Reader.ensureLoaded();
	Writer.ensureLoaded();
    }

    /** Makes sure there is a thread group and a live, unblocked watcher thread. */
    private void ensureWatcherThread()
    {
	int envIndex = ZaldatixConst.getLoaderId();
	try
	{
	    Thread wedgedThread = null;
	    if (threadGroup != null) try {
		// checkAccess throws when the calling thread may not modify the group. The group is then
		// replaced, since the new thread is created in it.
		threadGroup.checkAccess();
	    }
	    catch (SecurityException se) {
		// The current thread cannot use the group; re-create one.
		if (Logger.isLogging()) {
		    Logger.log("src/Watcher.java", 202, 2,
			       new StringBuffer().append(
				   "Current thread cannot access: ")
			       .append(threadGroup).toString());
		}
		threadGroup = null;
	    }
	
	    if (threadGroup == null)
	    {
		try {
		    threadGroup = new ThreadGroup(new StringBuffer()
			.append("Zaldatix ").append(envIndex)
			.append(" ").append(threadSerial++).toString());
		    if (Logger.isLogging())
			Logger.log("src/Watcher.java", 209, 2, 
				   new StringBuffer()
			.append("Created thread group: ")
				   .append(threadGroup).toString());
		}
		catch (SecurityException se) {
		    // We are out of luck.  Just proceed without
		    // a thread group.
		    if (Logger.isLogging()) {
			Logger.log("src/Watcher.java", 211, 2,
				   new StringBuffer().append(
				       "Failed to create a thread group: ")
				   .append(se).toString());
		    }
		    // With a null group the Thread constructor picks a default group.
		    threadGroup = null;
		}
	    }	    
	    
	    if (watcherThread != null)
	    {
		// A dead thread is dropped and a new one is started below.
		if (!watcherThread.isAlive())
		{
		    Util.killThread(watcherThread);
		    watcherThread = null;
		}
		
		long now = System.currentTimeMillis();
		
		// A live thread whose last pass is older than blockedTimeoutMs is taken as stuck.
		if (lastHeartbeat > 0
		    && now - lastHeartbeat > blockedTimeoutMs) {
		    // The thread seems blocked; replace it and kill
		    // the old one below.
		    if (Logger.isLogging()) {
			Logger.log("src/Watcher.java", 228, 2, 
				   "Watcher blocked in loop: {0}, timeout {1}",
				   new Object[] {
				       new Long(now - lastHeartbeat),
				       new Long(blockedTimeoutMs)
				   });
		    }
		    wedgedThread = watcherThread;
		    watcherThread = null;
		}
	    }
	    if (watcherThread == null)
	    {
		String  threadName = new StringBuffer()
		    .append("===")
		    .append(envIndex)
		    .append(" ")
		    .append(threadSerial++)
		    .toString();
		if (Logger.isLogging()) {
		    Logger.log("src/Watcher.java", 235, 2, 
			   new StringBuffer().append(
			       "Creating watcher thread: ")
			   .append(threadName).toString());
		}
	    	watcherThread = new Thread(threadGroup, this, threadName);
		// Daemon, so it never keeps the JVM alive on its own.
		watcherThread.setDaemon(true);
		watcherThread.start();
	    }
	    // The replacement is started first, so watching does not stop while the old thread is
	    // killed. The old thread also leaves its loop because it is no longer current.
	    if (wedgedThread != null)
	    {
		// It might still be alive.  Kill it now.
		Util.killThread(wedgedThread);
	    }	    
	}
	catch (Exception ex) {
	    Logger.log("src/Watcher.java", 244, ex);
	}
    }

    /**
     * This method guarantees that at least the watcher thread will
     * be in good state after exiting this call.
     */
    public static void checkWatcherStatus()
    {
	// Creation and the thread check share stateLock, so two concurrent callers cannot both create
	// an instance or start two threads.
	synchronized (stateLock) {
	    if (instance == null) {
		instance = new Watcher();
	    }
	    instance.ensureWatcherThread();
	}
    }
    
    public void run()
    {
	if (Logger.isLogging()) {
	    Logger.log("src/Watcher.java", 80, 2, 
		       "Watcher enters run()");
	}
	long memCompactTime = System.currentTimeMillis();
	
	// Run only while this thread is still the current watcher thread.
	Watcher current;
	while ((current = instance) != null
	       && current.getWatcherThread() == Thread.currentThread())
	{
	    // Updated on each pass so ensureWatcherThread can tell a live but stuck thread from a
	    // working one.
	    lastHeartbeat = System.currentTimeMillis();
	    
	    synchronized (monitor)
	    {
		if (pendingAction != 0)
		{
		    if (Logger.isLogging()) {
			Logger.log("src/Watcher.java", 94, 2, 
				   "Do action: {0} : {1}",
				   new Object[] {
				       new Integer(pendingAction),
				       pendingActionArg });
		    }
		    
		    // ACTION_RECONNECT and ACTION_REINIT, and any other nonzero value, are cleared below
		    // without doing anything.
		    if (pendingAction == ACTION_RESTART_READER) {
			Reader.start(this);
		    }
		    else if (pendingAction == ACTION_RESTART_SOCKETS) {
			Reader.stop(false);
			Writer.stop();
			if (ZaldatixSocket.hasOpenChannels()) {
			    if (Logger.isLogging()) {
				Logger.log("src/Watcher.java", 102, 2,
					   "Has open sockets, restart reader and writer");
			    }
			    Reader.start(this);
			}
		    }
		    else if (pendingAction == ACTION_RESTART_WRITER) {
			Reader.stop(false);
			Writer.stop();
			Reader.start(this);
		    }
		    else if (pendingAction == ACTION_RESET_READER) {
			Reader.stop(false);
			Reader.start(this);
		    }
		    
		    // continue skips the wait, so the regular status checks run right after the action.
		    pendingAction = 0;
		    continue;
		}
	    }
	    
	    if (Logger.isLogging()) {
		Logger.log("src/Watcher.java", 119, 2, 
			   new StringBuffer().append(
			       "Watcher run: ")
			   .append(Runtime.getRuntime().totalMemory())
			   .toString());
	    }
	    
	    // Check the status of reader:
	    int readerStatus = Reader.checkConnectionStatus();
	    if (Logger.isLogging()) {
		Logger.log("src/Watcher.java", 121, 2, 
			   new StringBuffer().append(
			       "Reader.checkConnectionStatus result: ")
			   .append(readerStatus).toString());
	    }
	    // ACTION_RESET_READER stops and restarts the reader, ACTION_RECONNECT only starts it, and
	    // ACTION_REINIT calls reinit. Other values leave it as it is.
	    if (readerStatus == ACTION_RESET_READER) {
		Reader.stop(false);
		Reader.start(this);
	    }
	    else if (readerStatus == ACTION_RECONNECT) {
		Reader.start(this);
	    }
	    else if (readerStatus == ACTION_REINIT) {
		Reader.reinit();
	    }
	    
	    // Check the status of Writer.
	    if (!Writer.isRunning())
	    {
		if (Logger.isLogging()) {
		    Logger.log("src/Watcher.java", 131, 2, 
			       "Writer needs to restart");
		}
		Writer.restart();
	    }
	    
	    // Checked once per pass, so gc() runs on the first pass after 100000 ms have gone by, at
	    // most one poll interval late.
	    if (System.currentTimeMillis() - memCompactTime > 100000)
	    {
		if (Logger.isLogging()) {
		    Logger.log("src/Watcher.java", 135, 2, 
			       "Invoking gc()...");
		}
		Runtime.getRuntime().gc();
		memCompactTime = System.currentTimeMillis();
	    }
	    
	    ZaldatixSocket.logTrafficStats();
	    
	    Logger.flush();
	    
	    synchronized (monitor)
	    {
		// Wakes early on notifyAll() from wantAction() or abort().
		try { monitor.wait(pollIntervalMs); }
		catch (InterruptedException ix)
		{ 
		    if (Logger.isLogging()) {
			Logger.log("src/Watcher.java", 152, 2, 
				   "Got interrupt in wait(). Exiting...");
		    }
		    // Just tell others who is waiting.
		    monitor.notifyAll();
		    // An interrupt ends this thread for good. A new one is started only by the next
		    // checkWatcherStatus().
		    break;
		}
	    }
	}
	
	if (Logger.isLogging()) {
	    Logger.log("src/Watcher.java", 158, 2, 
		       "Watcher exited.");
	}
	
	// A replaced thread leaves the field to its replacement.
	synchronized (stateLock) {
	    if (watcherThread == Thread.currentThread())
		watcherThread = null;
	}
    }
    
    private void stopWatcherThread()
    {
	Thread wedgedThread = null;
	synchronized(stateLock)
	{
	    wedgedThread = watcherThread;
	    watcherThread = null;
	}

	// Kill the worker thread, if any.
	lastHeartbeat = 0;
	// With lastHeartbeat back at 0, a new thread is not judged blocked by the old thread's last
	// pass. With no thread there is nothing to kill.
	if (wedgedThread == null)
	    return;
	
	Util.killThread(wedgedThread);
    }
    
    /**
     * Returns the thread which Watcher works with at the moment.
     * Watcher's run method checks the identity of the thread.
     */
    Thread getWatcherThread() { return watcherThread; }
    
    ThreadGroup getThreadGroup() { return threadGroup; }

    /**
     * Records an action for the watcher thread to perform, makes sure
     * the watcher thread is running and wakes it up.
     */
    public static void wantAction(String actionDesc, int action)
    {
	// The fields are set before the watcher is checked, so a freshly started thread already sees
	// the action on its first pass. They are set under the monitor, so the watcher's reset after
	// an action in progress cannot wipe them.
	synchronized (monitor) {
	    pendingAction = action;
	    pendingActionArg = actionDesc;
	}
	
	checkWatcherStatus();
	synchronized (monitor)
	{
	    try {
		if (Logger.isLogging()) {
		    Logger.log("src/Watcher.java", 45, 2, 
			       new StringBuffer().append(
				   "want action: ").append(action)
			       .append(" : ")
			       .append(actionDesc).toString());
		}
		monitor.notifyAll();
	    }
	    catch (Exception ex) {
		Logger.log("src/Watcher.java", 48, ex);
	    }
	}
    }
    
    /**
     * Null before the first checkWatcherStatus() and after abort().
     */
    public static Watcher watcher() { return instance; }
    
}
