package com.zaldatix;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Vector;

public class ZaldatixSocket extends Socket {

	/**
	 * Must stay a power of two, because ids are mapped to slots with channel & (MAX_CHANNELS - 1).
	 */
	static final int MAX_CHANNELS = 32;

	static final int INPUT_BUFFER_SIZE = 192;
	static final int OUTPUT_BUFFER_SIZE = 60;

	static final int CONNECT_TIMEOUT_MS = 10 * 1000;
	static final int MAX_PORT_RANGE = 40000;

	// Private variables
	//
	String host;
	int port;	
	ZaldatixInetAddress address;
	short channel;
	byte serviceType;
	ChannelInputStream inputStream;
	ChannelOutputStream outputStream;
	public short _state;
	int bytesIn = 0;
	int bytesOut = 0;
	int lastError = -1;
	boolean connected = false;
	boolean hasPendingData = false;
	short pendingCount = 0;
	boolean reading = false;
	RingBuffer inputBuffer = new RingBuffer(INPUT_BUFFER_SIZE);
	RingBuffer outputBuffer = new RingBuffer(OUTPUT_BUFFER_SIZE);
	int chunkCount;
	SocketImpl impl;
	boolean connectFailed = false;
	int soTimeout = 0;
	boolean inputShutdown = false;
	boolean outputShutdown = false;
	boolean closed = false;
	int soLinger = 0;
	Socket parentSocket = null;
	
	static ZaldatixSocket[] channels = new ZaldatixSocket[ZaldatixSocket.MAX_CHANNELS];
	static Vector parentedSockets = new Vector(); // sockets that have a parent socket
 
	static int highestChannelIndex = -1;
	static int nextChannelCounter = 0;
	static Object channelLock = new Object();
	static Object openLock = new Object();
	/**
	 * A positive value counts opens in progress and blocks TestNLockDown. A value of -1 marks a
	 * lockdown, which any new open overrides by setting the count to 1. ReleaseNotify clears a
	 * lockdown back to 0.
	 */
	static int opensInProgress = 0;

	public static int _nBytesIn = 0;
	public static int _nBytesOut = 0;
	public static int _nChunksIn = 0;
	public static int _nChunksOut = 0;
	public static boolean _skipAppletChecks = false;

	// Traffic statistics for the periodic traffic summary in the log
	//
 	int bytesSent = 0;
	int bytesReceived = 0;
	boolean trafficDirty = false;

	// Socket states
	//
	static final short STATE_IDLE = 0;
	static final short STATE_OPENING = 1;
	static final short STATE_CONNECTED = 2;
	static final short STATE_CLOSING = 3;
	static final short STATE_RESERVED = 4;
	static final short STATE_CLOSED = 5;

	static final byte DEFAULT_SERVICE_TYPE = 1;
	static final short CHANNEL_NONE = 0;
	
	static final byte SERVICE_TYPE_VDI = 3;
	
	// Host prefixes of service connections; hosts starting with one of
	// these skip the download host check
	//
	static final String[] PREFIXES = { "pf::", "lotus::", "mapi::", "nfuse::", "wts::", "vdi::" };

	/**
	 * Unconnected socket with no channel; setParent accepts a parent only while it stays IDLE.
	 */
	public ZaldatixSocket() {
		inputStream = null;
		outputStream = null;
		host = "";
		port = 0;
		serviceType = 0;
		_state = STATE_IDLE;
		inputShutdown = false;
		outputShutdown = false;
	}

	/**
	* Creates a stream socket and connects it to the specified IP address on
	* the specified port number.
	* 
	* @param addr ZaldatixInetAddress to connect to
	* @param port int Port number to connect to
	*
	* @throws IOException if an error occurs while creating the socket
	*/
	public ZaldatixSocket(ZaldatixInetAddress addr, int port) throws IOException {
		this(addr.getHostAddress(), port, addr, DEFAULT_SERVICE_TYPE);
	}

	/**
	* Creates a stream socket and connects it to the specified IP address on
	* the specified port number.
	* 
	* @param addr ZaldatixInetAddress of the Server
	* @param port int Port number to connect to on the server
	* @param streaming boolean is ignored
	* 
	* @throws IOException if an error occurs while creating the socket
	*  
	*/
	public ZaldatixSocket(ZaldatixInetAddress addr, int port, boolean streaming) 
			throws IOException {
		this(addr.getHostAddress(), port, addr, DEFAULT_SERVICE_TYPE);
	}

	/**
	* Creates a stream socket to the named host without a port.
	*
	* @param  host a string containing the host name or IP address of the remote
	*             system.
	* @exception IOException if an I/O exception occurs while creating the socket
	*/
	public ZaldatixSocket(String host) throws IOException {
		this(host, 0, new ZaldatixInetAddress(host), DEFAULT_SERVICE_TYPE);
	}

	/**
	 * Creates a connection to the named host at the specified
 	 * port number.
	 *
 	 * @param      host   a string containing the host name or IP address of the remote
 	 *             system.
 	 * @param      port   an int value containing the port number of the remote
 	 *             system.
	 * @exception IOException  if an I/O exception occurs while creating 
	 * the socket.*/
	public ZaldatixSocket(String host, int port) throws IOException {
		this(host, port, new ZaldatixInetAddress(host), DEFAULT_SERVICE_TYPE);
	}

	/**
	 * localAddr and localPort are not used; the name is resolved again and the default service
	 * type applies.
	 */
	public ZaldatixSocket(String name, int port, ZaldatixInetAddress localAddr, int localPort) 
			throws IOException {	
		this(name, port, new ZaldatixInetAddress(name), DEFAULT_SERVICE_TYPE);
	}

	public ZaldatixSocket(String name, int port, ZaldatixInetAddress addr, byte serviceType) 
			throws IOException {
		
		// The count taken here is released when an exception occurs, or below once the state has
		// left OPENING, or for a port 0 open, which does not wait and whose channel slot shows it in
		// progress. Any other socket still OPENING keeps its count until finalize releases it.
		synchronized(openLock) {
			if (opensInProgress < 0)
				opensInProgress = 1;  // Someone is shutting down so lock up
			else
				opensInProgress++;
		}
		
		try {

			// Check if we are a VDI connection and if so we
			// need to prepend the appropriate prefix for this
			// service to the hostname
			//
			if (port != 0 && (Util.getZaldatixServiceId() == SERVICE_TYPE_VDI)) {
				
				serviceType = SERVICE_TYPE_VDI;
				
				// Now we need to add the prefix information,
				// defaulting to WTS if none is available
				// 
				String vdiPrefix = Util.getZaldatixPrefix();
				String vdiInstanceId = Util.getVdiInstanceId();	
				if (vdiPrefix == null)
					vdiPrefix = "wts";
								
				// If we have a WTS connection just use the host name
				// as the instance as there is only one instance
				if (vdiPrefix.equals("wts") || vdiInstanceId == null)
					vdiInstanceId = addr.getHostName();

				if(Logger.isLogging())
					Logger.log("src/ZaldatixSocket.java", 162, 18, 
						MessageFormat.format("Opening connection to {0} ", 
							new Object[] { vdiInstanceId }));
					
				name = vdiPrefix + "::" + vdiInstanceId;							
			}
		
			// Create the internal version and setup the connection
			openSocket(name, port, serviceType, addr, 0);
		}
		
		catch(IOException ioe) {
			DecrementOpensInProgress();
			throw(ioe);
		}
		
		catch (Exception e) {
			DecrementOpensInProgress();
		}
		
		synchronized(this) {
			if(_state != ZaldatixSocket.STATE_OPENING || port == 0)
				DecrementOpensInProgress();
		
			// If this is really a failure on this end or on the remote end
			// throw an exception back
			//
			if(_state != ZaldatixSocket.STATE_CONNECTED) {
				if(Logger.isLogging())
					Logger.log("src/ZaldatixSocket.java", 181, 18, 
						MessageFormat.format("Open connection failed to host {0} port {1} svc type {2}",
						new Object[] { name, new Integer(port), new Integer(this.serviceType)}));
				// Only for the meetingd delegate does a failed open become an exception. Other
				// callers get a socket whose state is not CONNECTED and need isSocketConnected to
				// tell.
				if(ZaldatixConst.getDelegate() != null && "meetingd".equals(ZaldatixConst.getDelegate().getName()))
					throw new IOException("Connection failed");		
			}
			else if(Logger.isLogging())
				Logger.log("src/ZaldatixSocket.java", 176, 18, 
					MessageFormat.format("Open connection succeeded {0} ", new Object[] { this.toDebugString() }));
		}
	}

	public ZaldatixSocket(SocketImpl impl) throws SocketException {
		super(impl);
		this.impl = impl;
	}

	public static void DecrementOpensInProgress() {
		synchronized(openLock) {
			if (opensInProgress > 0)
				opensInProgress--;
		}
	}

	private void openSocket(String name, int port, byte serviceType, ZaldatixInetAddress remoteIP, long timeout) 
			throws IOException {
		// nodename is the part after the first colon, or the whole name when there is none.
		String nodename = name;
		int index = name.indexOf(":");
		if (index >= 0)
			nodename = name.substring(index+1);

		if(Logger.isLogging())
			Logger.log("src/ZaldatixSocket.java", 199, 18, 
				MessageFormat.format("Opening socket to {0} port {1}, svc type {2}",
				new Object[] { nodename, new Integer(port), new Integer(serviceType) } ));

		// Check if we are not allowed to download this
		//
		if (!ZaldatixConst.isSigned() && (serviceType != 2) && (serviceType != 5)) {

			boolean found = false;
			for (int i = 0; i < PREFIXES.length; i++) {
				if (name.startsWith(PREFIXES[i])) {
					found = true;
					break;
				}
			}

			if (!found) {

				// Check if we are not allowed to download this
				//
				String remoteHost = ZaldatixConst.getRemoteHost();
				if (remoteHost != null) {
					boolean failed = true; // failed by default
					
					if (ZaldatixInetAddress.stringToIP(nodename) != null) {
						if (nodename.equals(new ZaldatixInetAddress(ZaldatixConst.getRemoteHost()).getHostAddress()))
							failed = false;
					}
					else if (name.equalsIgnoreCase(remoteHost))
						failed = false;
					else {
						int rrl = remoteHost.length();
						int nl = name.length();
						if (nl < rrl) {
							if (remoteHost.charAt(rrl - nl - 1) == '.' &&
								(remoteHost.substring(rrl-nl).equalsIgnoreCase(name)))
								failed = false;
						}
					}
					
					if (failed) {	
						String msg = MessageFormat.format("Security exception, host {0} not matching download host {1}",
							new Object[] { nodename, ZaldatixConst.getRemoteHost() });
						if(Logger.isLogging())
							Logger.log("src/ZaldatixSocket.java", 245, 18, msg);
						throw new IOException(msg);
					}
				}
			}
		}
			
		//
		// Continue with open

		this.host = name;
		this.port = port;
		this.address = remoteIP;
		this.serviceType = serviceType;
		if (inputStream == null)
			inputStream = new ChannelInputStream(this);
		if (outputStream == null)
			outputStream = new ChannelOutputStream(this);
		
		_state = STATE_IDLE;
		int i;
		boolean firstChannel = false;
		
		// Assign a channel, but first try to get rid of any outgoing channels
		// which are no longer referenced.  

		synchronized (channelLock) { 

			// Parent registrations are dropped before a slot is claimed; parentedSockets is
			// guarded by channelLock.
			removeFromParents();
			
			// This is decided under channelLock before the slot is taken, so only the opener that
			// finds the table empty starts the client session.
			firstChannel = !hasOpenChannels();
			for(i = 0; i < ZaldatixSocket.MAX_CHANNELS; i++) {
				if(channels[i] == null)
					break;
			}
			// All slots are in use; the socket is marked CLOSED before the failure is thrown.
			if(i==ZaldatixSocket.MAX_CHANNELS) {
				_state = ZaldatixSocket.STATE_CLOSED;
				throw new IOException("Too many open connections");
			}

			if(i>highestChannelIndex)
				highestChannelIndex = i;
			int counter = nextChannelCounter;
			// Channel ids keep the slot index in their low five bits, so a slot found by id &
			// (MAX_CHANNELS - 1) is this one. If the counter's low bits differ, the counter moves
			// up to the next value whose low bits do match. For example, counter 70 (low bits 6)
			// and slot 2 give 70 + 32 + 2 - 6 = 98, and 98 & 31 = 2. The new id then differs from
			// the slot's previous occupant.
			if((counter&(ZaldatixSocket.MAX_CHANNELS-1))!=i) {
				// The low bits of the channel id are the slot index
				//
				counter = counter + ZaldatixSocket.MAX_CHANNELS + i  - (counter&(ZaldatixSocket.MAX_CHANNELS-1));
				// Ids are kept to 16 bits because they are stored in a short. The low bits still
				// equal the slot index after masking, since 65536 is a multiple of 32.
				counter &= 0xFFFF;
			}
			channel = (short)counter;
			// The next open starts from the value after this id, also kept to 16 bits.
			nextChannelCounter = (counter+1)&0xFFFF;

			channels[i] = this;
			
		}
		
		if(Logger.isLogging())
			Logger.log("src/ZaldatixSocket.java", 295, 2,
				"Chan " + channel + ": Opening new connection to " + name + " :" + port);
		
		if(firstChannel) {
			// First open channel: bring up the client
			//
			ClientSession.start();
		}

		Watcher.wantAction("New Socket", Watcher.ACTION_RESTART_READER);
		
		ChannelHandler.wakeUp();
			
		// Opens on port 0, such as the name lookups in getAllHostAddresses, return without waiting
		// for a connection.
		if(this.port == 0)
			// No connection to wait for
			return;

		// waitForConnection calls wait(), so this monitor must be held; a notifyAll on this socket
		// ends each wait.
		synchronized(this)
		{
			waitForConnection(timeout);
		}
	}

	public static void ReleaseNotify() {
		synchronized(openLock) {
			if (opensInProgress < 0) {	// Only while locked down
				opensInProgress = 0;
				openLock.notifyAll();
			}
		}
	}
	
	/**
	 * Locks down only when no channel is open and no open is in progress; the return value tells
	 * whether the lock was set.
	 */
	public static boolean TestNLockDown() {
		synchronized(openLock) {
			if (hasOpenChannels() || opensInProgress > 0)
				return false;
			opensInProgress = -1;	// Set the lock value
			return true;
		}
	}

	static void closeAllWithReason(String why) {	
		closeAllAndNotify(why, true);
	}

	static void closeAllAndNotify(String why, boolean willreopen) {
		closeAllChannels(why);
		
		ChannelHandler.reset();
		
		if (willreopen)
			Watcher.wantAction(why, Watcher.ACTION_RESTART_WRITER);
		else
			Watcher.wantAction(why, Watcher.ACTION_RESTART_SOCKETS);
	}

	int getLoaderId() {
		return ZaldatixConst.getLoaderId();
	}

	public short channelId() {
		return channel;
	}

	/**
	 * A socket with a SocketImpl closes through Socket. Any other socket is marked CLOSING and the
	 * channel handler is woken; destroy later sets CLOSED. With SO_LINGER on, the caller waits up
	 * to soLinger seconds for that to happen.
	 */
	public void close() throws IOException {

		outputShutdown = true;
		closed = true;
		
		// A socket backed by a real SocketImpl is closed the normal way
		//
		if (impl != null) {
			super.close();
			return;
		}

		// Kick off the closure and then block here until it's 
		// closed or a timeout occurs
		//
		synchronized(this) {
			// The socket is already destroyed, so it returns without lingering.
			if(_state == ZaldatixSocket.STATE_CLOSED) {
				notifyAll();
				return;
			}
			else if(_state != STATE_CLOSING)
				if(Logger.isLogging())
					Logger.log("src/ZaldatixSocket.java", 426, 18, 
						MessageFormat.format("Closing connection of {0}", 
						new Object[] { this.toDebugString() } ) );
				
			_state = ZaldatixSocket.STATE_CLOSING;
			notifyAll();
		}
		
		ChannelHandler.wakeUp();
		
		// If we are blocking on close do it here
		//
		synchronized(this) {
			if(soLinger > 0) {
				// soLinger is in seconds, so 5 gives a 5000 ms wait. After each wakeup the wait is
				// shortened by the time already spent.
				int mSecs = soLinger * 1000;
				if(Logger.isLogging())
					Logger.log("src/ZaldatixSocket.java", 441, 2, 
						"Chan " + channel + ": blocking on close for " + soLinger + " seconds or until all data is written to the server");
				while(mSecs>0 && _state != STATE_CLOSED) {
					Date d1 = new Date();
					try {
						wait(mSecs);
					}
					catch(Exception e) {}
					if(_state == STATE_CLOSED)
						break;
					else {
						long elapsed = new Date().getTime() - d1.getTime();
						if(elapsed > mSecs)
							mSecs = 0;
						else
							mSecs -= (int)elapsed;
					}
				}
				if(Logger.isLogging())
					Logger.log("src/ZaldatixSocket.java", 462, 2, "Chan " + channel + ": done blocking on close");
				
			}
		}
	}

	/**
	* Destroys all open channels.
	*/
	static void closeAllChannels(String why) {
		
		if(Logger.isLogging())
			Logger.log("src/ZaldatixSocket.java", 820, 2,
				"Close all connections.  " + why);
		ZaldatixConst.setStatus("Error");	
				
		ClientSession.shutdown();
		
 		synchronized(channelLock) {

			// connectFailed is set before destroy, so a thread in waitForConnection throws instead
			// of returning on the CLOSED state. destroy takes channelLock again, which this thread
			// already holds.
			for(int i = 0; i <= highestChannelIndex; i++) {
				ZaldatixSocket s = channels[i];
				if(s != null) {
					s.connectFailed = true;
					s.destroy();
				}
			}
			// destroy already lowers highestChannelIndex past empty slots; this reset is
			// unconditional.
			highestChannelIndex = -1;
		}
	}

	public void connectWithHostPort(ZaldatixInetAddress remoteAddr, int remotePort, long timeout) 
			throws IOException {

		String name = remoteAddr.getHostAddress();
		byte type = DEFAULT_SERVICE_TYPE;
		
		closed = false;

		synchronized(openLock) {
			if (opensInProgress < 0)
				opensInProgress = 1;  // Someone is shutting down so lock up
			else
				opensInProgress++;
		}
		
		try {

			// Check if we are a VDI connection and if so we
			// need to prepend the appropriate prefix for this
			// service to the hostname
			//
			if (remotePort != 0 && (Util.getZaldatixServiceId() == SERVICE_TYPE_VDI)) {
				
				type = SERVICE_TYPE_VDI;
				
				// Now we need to add the prefix information,
				// defaulting to WTS if none is available
				// 
				String vdiPrefix = Util.getZaldatixPrefix();
				String vdiInstanceId = Util.getVdiInstanceId();	
				if (vdiPrefix == null)
					vdiPrefix = "wts";
								
				// If we have a WTS connection just use the host name
				// as the instance as there is only one instance
				if (vdiPrefix.equals("wts") || vdiInstanceId == null)
					vdiInstanceId = remoteAddr.getHostName();

				if(Logger.isLogging())
					Logger.log("src/ZaldatixSocket.java", 373, 18, 
						MessageFormat.format("Opening connection to {0} ", 
							new Object[] { vdiInstanceId }));
					
				name = vdiPrefix + "::" + vdiInstanceId;							
			}

			// Now, create the proper socket and setup the connections
			//
			openSocket(name, remotePort, type, remoteAddr, timeout);
		}
		
		catch(IOException ioe) {
			DecrementOpensInProgress();
			throw(ioe);
		}
		
		catch (Exception e) {
			DecrementOpensInProgress();
		}
		
		synchronized(this) {
			if(_state != ZaldatixSocket.STATE_OPENING)
				DecrementOpensInProgress();
		
			// If this is really a failure on this end or on the remote end
			// throw an exception back.
			//
			if(_state == ZaldatixSocket.STATE_CONNECTED) {
				if(Logger.isLogging())
					Logger.log("src/ZaldatixSocket.java", 387, 18, 
						MessageFormat.format("Open connection succeeded {0} ", new Object[] { this.toDebugString() }));
			}
			else {
				if(Logger.isLogging())
					Logger.log("src/ZaldatixSocket.java", 392, 18, 
						MessageFormat.format("Open connection failed to host {0} port {1} svc type {2}",
						new Object[] { name, new Integer(remotePort), new Integer(serviceType)}));
				if(ZaldatixConst.getDelegate() != null && "meetingd".equals(ZaldatixConst.getDelegate().getName()))
					throw new IOException("Connection failed");
			}
		}
	}

	/**
	 * target needs at least highestChannelIndex + 1 entries. Copied entries are null for free
	 * slots below the highest used one.
	 */
	static int copyChannels(ZaldatixSocket[] target) {
		
		synchronized(channelLock) {
			
			System.arraycopy(ZaldatixSocket.channels, 0, target, 0, highestChannelIndex+1);
		
			return highestChannelIndex+1;	
		}
	}

	/**
	 * Reflection lets this run on runtimes without java.net.SocketTimeoutException. The fallback
	 * is its superclass InterruptedIOException, so callers can catch that type in either case.
	 */
	public static InterruptedIOException createTimeoutException(String s) {
	    try
	    {
			Class cls = Class.forName("java.net.SocketTimeoutException");
		    Object obj = cls.getConstructor(
		        new Class[] {s.getClass()}).newInstance(new Object[] {s});
			if(Logger.isLogging())
				Logger.log("src/ZaldatixSocket.java", 1008, 2, "Created a SocketTimeoutException");
	        return (InterruptedIOException) obj;
	    }
	    catch (Exception ex)
	    {
			if(Logger.isLogging())
				Logger.log("src/ZaldatixSocket.java", 1012, 2, "Could create a SocketTimeoutException: " 
					+ ex + ", returning an InterruptedIOException instead");
	        return new InterruptedIOException(s);
	    }
	}

	public void destroy() {
	
		if(Logger.isLogging())
			Logger.log("src/ZaldatixSocket.java", 775, 2,
				"Chan" + channel + ": destroying channel");
		// The slot is found from the low bits of the id. If the slot holds another socket, this
		// one was already destroyed and nothing is done, so destroy may run more than once.
		int c = channel&(ZaldatixSocket.MAX_CHANNELS -1);

		synchronized (channelLock) {
			if (channels[c] != this) {
				if(Logger.isLogging())
					Logger.log("src/ZaldatixSocket.java", 781, 2,
						"Channel in slot " + c + " doesn't refer to myself with id " + channel);
				if(Logger.isLogging())
					Logger.log("src/ZaldatixSocket.java", 783, 2,
						"Channel " + channel + " appears to have already been destroyed");
				return;
			}

			channels[c] = null;
			// Keeps highestChannelIndex on the highest used slot, or -1 when the table is empty,
			// which hasOpenChannels relies on.
			if (c == highestChannelIndex)
				while (highestChannelIndex >= 0
						&& channels[highestChannelIndex] == null)
					highestChannelIndex--;
		}
		synchronized(this) {
	
			if(Logger.isLogging())
				Logger.log("src/ZaldatixSocket.java", 802, 18, 
					MessageFormat.format("{0} closed, total bytes sent {1}, received {2}",
					new Object[] { this.toDebugString(), new Integer(bytesSent), new Integer(bytesReceived) } ));
				
			_state = ZaldatixSocket.STATE_CLOSED;
			// After this, getOutputStream returns null for this socket, since impl is also
			// cleared.
			outputBuffer.clear();
			outputBuffer = null;
			outputStream = null;
			impl = null;
			notifyAll(); // Wake up any blocked threads
		}
	}

	/**
	 * A socket collected while still OPENING releases its opensInProgress count here, so
	 * TestNLockDown can succeed later.
	 */
	public void finalize() {
		
		synchronized(this) {
			if (_state == STATE_OPENING)
				DecrementOpensInProgress();
		}
	
		if(Logger.isLogging())
			Logger.log("src/ZaldatixSocket.java", 529, 2, 
				"finalize() socket " + channel);
			
		synchronized (channelLock) {
			removeFromParents();
		}
	
		try {
			close();
			super.finalize();
		}
		catch (Throwable tea) {
		}
	}

	/**
	 * Opens a port 0 channel to name and reads a 16-bit byte count followed by 4-byte addresses; a
	 * count of 8 gives 2 addresses. An empty or all-zero result counts as unresolved, and every
	 * failure becomes an UnknownHostException.
	 */
	public static byte[][] getAllHostAddresses(String name) throws UnknownHostException {
		
		ZaldatixSocket ns = null;
		try {
			ns = new ZaldatixSocket(name);
			InputStream dis = ns.getInputStream();
			int len = ZaldatixStatic.readShort(dis);
			len /= 4;
			byte[][] addresses = new byte[len][4];
			boolean allZeros = true;
			for(int i = 0; i < len; i++)
				for(int j = 0; j < 4; j++) {
					addresses[i][j] = ZaldatixStatic.readByte(dis);
					if(addresses[i][j] != 0)
						allZeros = false;
				}
			ns.close();
			
			if (allZeros) {
				throw new UnknownHostException("Cannot resolve host " + name);
			}
			
			return addresses;
		}
		catch(Exception e) {
			try {
				if (ns != null)
					ns.close();
			}
			catch(IOException ioe) {
			}
			throw new UnknownHostException("Failed resolving host " + name + " : " + e.getMessage());
		}	
	}

	/**
	 * Returns null when the slot is empty or has since been reused by a channel with a different
	 * id, so a stale id never reaches a newer socket.
	 */
	static ZaldatixSocket getChannel(short id) {
		synchronized(channelLock) {
			ZaldatixSocket s = channels[id & (ZaldatixSocket.MAX_CHANNELS-1)];

			// The slot must still hold the channel with this id
			if(s != null && s.channel == id)
				return s;
			return null;
		}
	}

	String toDebugString() {
		
		return MessageFormat.format("Socket #{0} ({1}) to host {2}, port {3}",
				new Object[] { 
				new Integer(channel), new Integer(serviceType), host, new Integer(port)});
	}

	/**
	 * getAllHostAddresses throws rather than return an empty array, so index 0 exists.
	 */
	public static byte[] getHostAddress(String host) throws UnknownHostException {
		return getAllHostAddresses(host)[0];
	}

	/**
	 * Without a SocketImpl, the address is built from the stored name and bytes through
	 * InetAddress.getByAddress, called reflectively. If that fails, the host name is resolved
	 * instead. If that also fails, Socket's own answer is returned.
	 */
	public InetAddress getInetAddress() {

		// Without a SocketImpl build the address from our own host data
		//
		if(impl == null)
		{
			try
			{
				Class classInetAddress = Class.forName("java.net.InetAddress");
				byte[] addr = address.getAddress();
				String name = address.getHostName();
	
				// Create the arguments based on the type
				//
				Class[] argsClass = { name.getClass(), addr.getClass() };
				Object[] argsObject = { name, addr };
		
				// Call InetAddress.getByAddress(String, byte[])
				//
				Method m = classInetAddress.getMethod("getByAddress", argsClass);
				InetAddress ia = (InetAddress) m.invoke(null, argsObject);
	
				if(Logger.isLogging())
					Logger.log("src/ZaldatixSocket.java", 490, 2,
						"getInetAddress returning: " + ia);
				
				return ia;
			}
			catch(Exception e)
			{
				if(Logger.isLogging())
					Logger.log("src/ZaldatixSocket.java", 495, 2,
						"Exception (" + e + ") while getting the InetAddress by name and address, reverting to just by name");
			}
			
			try {
				return InetAddress.getByName(host);	
			}
			catch(Exception e) {
				if(Logger.isLogging())
					Logger.log("src/ZaldatixSocket.java", 500, 2,
						"UnknownHostException while getting InetAddress by name");
			}
	
		}

		return super.getInetAddress();
	}

	public static ZaldatixInetAddress getInetAddress(java.net.Socket sock) {
		if(sock instanceof ZaldatixSocket) {
			ZaldatixSocket ns = (ZaldatixSocket)sock;
			
			return ns.getZaldatixInetAddress();
		} else {
			return new ZaldatixInetAddress(sock.getInetAddress());
		}
	}

	public InputStream getInputStream() throws IOException {

		if(impl == null)
			return inputStream;

		return super.getInputStream();
	}
	
	public boolean getKeepAlive() throws SocketException {
		if(isClosed())
			throw new SocketException("Socket is closed");
		return false;
	}
			 
	public InetAddress getLocalAddress() {
		
		if(impl == null) { 
			try {
				return InetAddress.getLocalHost();
			} catch(Exception e) {
				if(Logger.isLogging())
					Logger.log("src/ZaldatixSocket.java", 518, 2,
						"Failed to get local host");
			}
		}

		return super.getLocalAddress();
	}

	public static ZaldatixInetAddress getLocalAddress(java.net.Socket sock) {
		if(sock instanceof ZaldatixSocket) {
			return ZaldatixInetAddress.getLocalHost();
		} else {
			return new ZaldatixInetAddress(sock.getLocalAddress());
		}
	}

	public ZaldatixInetAddress getZaldatixInetAddress() {
		
		// Without a SocketImpl use our own host name
		//
		if(impl == null)
			return new ZaldatixInetAddress(host);

		return new ZaldatixInetAddress(super.getInetAddress());
	}

	public boolean getOOBInline() throws SocketException {
		if(isClosed())
			throw new SocketException("Socket is closed");
		return false;
	}

	public OutputStream getOutputStream() throws IOException { 

		if(impl == null)
			return outputStream;

		return super.getOutputStream();
	}

	public int getPort() {

		if(impl == null)
			return port;

		return super.getPort();
	}

	public int getReceiveBufferSize() throws SocketException {
		if(isClosed())
			throw new SocketException("Socket is closed");
		return 32768;
	}
	
	public int getSendBufferSize() throws SocketException {
		if(isClosed())
			throw new SocketException("Socket is closed");
		return 32768;
	}

	public int getSoLinger() throws SocketException {
		if(isClosed())
			throw new SocketException("Socket is closed");
		return soLinger;
	}

	public int getSoTimeout() throws SocketException {
		if(isClosed())
			throw new SocketException("Socket is closed");
		return soTimeout;
	}

	public static ZaldatixSocket getSocketWithParent(Socket client) {
		
		synchronized(channelLock) {

			for(int i=0; i<parentedSockets.size(); i++) {
				ZaldatixSocket eachSock = (ZaldatixSocket)parentedSockets.elementAt(i);
				if(eachSock.parentSocket == client)
					return eachSock;
			}
		
			return null;
		}
	}
	
	public boolean getTcpNoDelay() throws SocketException {
		if(isClosed())
			throw new SocketException("Socket is closed");
		return false;
	}

	public int getTrafficClass() throws SocketException {
		if(isClosed())
			throw new SocketException("Socket is closed");
		return 0;
	}
	
	static boolean hasOpenChannels() {
		synchronized(channelLock)
		{			
			return highestChannelIndex >= 0;
		}
	}

	public String host() {
		return host;
	}

	public boolean isClosed() {
		return closed;
	}
	
	public boolean isInputShutdown() {
		return inputShutdown;
	}

	public boolean isOutputShutdown() {
		return outputShutdown;
	}

	public boolean isSocketConnected() {
	    return _state == STATE_CONNECTED;
	}

	static void logTrafficStats() {
		long currTime = System.currentTimeMillis();
		// Sockets with trafficDirty set are reported and the flag is cleared.
		if(currTime - lastTrafficLogTime < 30*1000)
			// Only log this once every 30 seconds
			return;
		for(int i = 0; i < MAX_CHANNELS; i++) {
			ZaldatixSocket sock;
			if(channels[i] != null) {
				sock = channels[i];
				if(sock.trafficDirty) {
					String msg = MessageFormat.format("{0} sent {1} bytes of data, received {2} bytes of data",
						new Object[] { sock.toDebugString(), new Integer(sock.bytesSent),
						new Integer(sock.bytesReceived) } );
					if(Logger.isLogging())
						Logger.log("src/ZaldatixSocket.java", 920, 16, msg);
					sock.trafficDirty = false;
				}
			}
		}
		lastTrafficLogTime = currTime;
	}

	/**
	 * Changes the state only between IDLE and CONNECTED; becoming connected replaces both streams
	 * with new ones.
	 */
	public void masqueradeAsConnected(boolean connected) {
	    if(connected && (_state == STATE_IDLE)) {
			_state = STATE_CONNECTED;
			inputStream = new ChannelInputStream(this);
			outputStream = new ChannelOutputStream(this);
	    } else if(!connected && (_state == STATE_CONNECTED)) {
			_state = STATE_IDLE;
	    }
	}

	public int port() {
		if(impl == null)
			return port;
		return super.getPort();
	}
	
	private void removeFromParents() {
	
		if (parentSocket == null)
			return;
		
		// Remove this socket from the list of parented sockets
		
		for(int i=0; i<parentedSockets.size(); i++) {
			ZaldatixSocket eachSock = (ZaldatixSocket)parentedSockets.elementAt(i);
			if(this == eachSock) {
				parentedSockets.removeElementAt(i);
				return;
			}
		}
		
	}
		
	public static void resetAll() {
		closeAllAndNotify("Reset", false);
		Watcher.abort();
	}

	public void sendUrgentData (int value) throws IOException {
		
		if (outputStream != null ) {
			outputStream.write(value);
		}
	}

	public byte serviceId() {
		
		return serviceType;
	}
	
	public void setKeepAlive(boolean keepAlive) throws SocketException {
		if(isClosed())
			throw new SocketException("Socket is closed");
		return;
	}

	public void setOOBInline(boolean oobinline) throws SocketException {
		if(isClosed())
			throw new SocketException("Socket is closed");
		return;
	}

	/**
	 * Only an IDLE socket can take a parent. getSocketWithParent finds it by that parent until
	 * openSocket or finalize removes the registration.
	 */
	public void setParent(Socket parent) {
		
		if (parent == null || _state != STATE_IDLE)  
			return;
	
		parentSocket = parent;
		
		// Add to the global vector of parented sockets
		//
		synchronized (channelLock) {
			parentedSockets.addElement(this);
		}
	}

	public void setReceiveBufferSize(int data) throws SocketException {
		if(isClosed())
			throw new SocketException("Socket is closed");
		return;
	}

	public void setSendBufferSize(int data) throws SocketException {
		if(isClosed())
			throw new SocketException("Socket is closed");
		return;
	}

	public void setSoLinger(boolean onoff, int linger) throws SocketException {
		if(isClosed())
			throw new SocketException("Socket is closed");
		if(onoff)
			soLinger = linger;
		else
			soLinger = 0;
		return;
	}

	public void setSoTimeout(int timeout) throws SocketException {

		if(isClosed())
			throw new SocketException("Socket is closed");
		soTimeout = timeout;
		return;
	}
	
	public void setTcpNoDelay(boolean data) throws SocketException {
		if(isClosed())
			throw new SocketException("Socket is closed");
		return;
	}

	public void setTrafficClass(int data) throws SocketException {
		if(isClosed())
			throw new SocketException("Socket is closed");
		return;
	}

	/**
	 * Only sets the flag; reads are not stopped here.
	 */
	public void shutdownInput() throws SocketException {

		if (_state == STATE_CLOSED || _state == STATE_CLOSING)
			throw new SocketException("Socket is closed");
			
		inputShutdown = true;
	}

	/**
	 * Closes the whole socket, not only the output side.
	 */
	public void shutdownOutput() throws SocketException {

		try {
			close();
		}
		catch (IOException ioe) {		
			Logger.log("src/ZaldatixSocket.java", 694, 4,
				"Got an exception when closing the socket: " + ioe);
			throw new SocketException(ioe.toString());						
		}
	}

	public String toString() {
		if(impl != null)
			return impl.toString();

		return new StringBuffer(String.valueOf(host())).append(":").append(port()).toString();
	}

	private static long lastTrafficLogTime = 0;

	// Wait for the connection, with an optional timeout in milliseconds
	//
	private void waitForConnection(long timeout) throws IOException {

		if(timeout==0) {
			if(Logger.isLogging())
				Logger.log("src/ZaldatixSocket.java", 939, 2, "Blocking until connection is established");
			for(;;) {
				if(connectFailed)
					throw new IOException("Unable to open connection");
				if(_state != STATE_OPENING && _state != STATE_IDLE) {
					if(Logger.isLogging())
						Logger.log("src/ZaldatixSocket.java", 946, 2, "Not in opening state: " + _state);
					break;
				}
				try {
					wait();
				}
				catch(Exception e) {
					if(Logger.isLogging())
						Logger.log("src/ZaldatixSocket.java", 953, 2, "Exception while waiting for connection to establish: " + e);
					connectFailed = true;
				}
			}
			return;
		}

		long remaining = timeout;
		while(remaining > 0) {
			if(Logger.isLogging())
				Logger.log("src/ZaldatixSocket.java", 962, 2, 
					"Channel " + channel + ": waiting for connection to establish for " + timeout + 
					" seconds, state is " + _state);
			Date d1 = new Date();
			try {
				wait(remaining);
			}
			catch(Exception e) {
				if(Logger.isLogging())
						Logger.log("src/ZaldatixSocket.java", 968, 2, 
							"Exception while waiting for connection to establish: " + e);
				connectFailed = true;
			}
			
			if (connectFailed)
				throw new IOException("Unable to open connection");		
			if(_state != STATE_OPENING && _state != STATE_IDLE) {
				if(Logger.isLogging())
					Logger.log("src/ZaldatixSocket.java", 977, 2, "Not in opening state: " + _state);
				break;
			}
			
			// A wakeup before the deadline only takes the time spent off the remainder: 10000 ms
			// with a wakeup after 3000 ms leaves 7000 ms.
			long elapsed = new Date().getTime() - d1.getTime();
			if(elapsed > remaining)
				remaining = 0;
			else
				remaining -= elapsed;
		}
		
		if(_state == STATE_OPENING || _state == STATE_IDLE) {
			if(Logger.isLogging())
				Logger.log("src/ZaldatixSocket.java", 992, 2, 
					"Still in opening state after waiting for " + timeout + " milleseconds");

			// If we have not connected by now, just assume 
			// we wont anymore and throw a connectfailed exception
			//
			connectFailed = true;
			throw createTimeoutException("Connect operation timed out");
		}
	}
}
