package com.zaldatix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The one TLS connection to the gateway that carries every channel. It is asked for with
 * "GET /tunnel" and the session id as the DSID cookie; after the gateway's 200 both sides exchange
 * frames [type:1][channel:2][length:2][payload]. The Reader reads them from input, the
 * ChannelHandler writes them through send().
 */
class ClientSession {

	// Frame types. OPEN carries [serviceType:1][port:2][host UTF-8]; CLOSE gets no reply.
	static final int OPEN = 1;
	static final int OPENED = 2;
	static final int FAILED = 3;
	static final int DATA = 4;
	static final int CLOSE = 5;

	static final int MAX_PAYLOAD = 0xFFFF;

	private static volatile ClientSession current = null;

	private final Socket plain;
	private final SSLSocket socket;
	final DataInputStream input;
	private final OutputStream output;
	private volatile boolean closed = false;

	private ClientSession(String host, int port) throws IOException {
		plain = new Socket();
		try {
			plain.connect(new InetSocketAddress(host, port), ZaldatixSocket.CONNECT_TIMEOUT_MS);
			plain.setSoTimeout(ZaldatixSocket.CONNECT_TIMEOUT_MS);
			socket = (SSLSocket)((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(plain, host, port, true);
			SSLParameters params = socket.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			socket.setSSLParameters(params);
			output = new BufferedOutputStream(socket.getOutputStream());
			input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			output.write(("GET /tunnel HTTP/1.1\r\nHost: " + host + "\r\nCookie: DSID="
				+ Util.getZaldatixDSID(true) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			output.flush();
			String status = readLine(input);
			while (readLine(input).length() > 0)
				;
			if (!status.startsWith("HTTP/1.1 200"))
				throw new IOException("Gateway refused the session: " + status);
			plain.setSoTimeout(0);
		}
		catch (IOException e) {
			plain.close();
			throw e;
		}
	}

	/**
	 * Connects to the gateway unless a session is up. A failure is logged and ends every channel,
	 * so a waiting opener gets its "Unable to open connection".
	 */
	static void start() {
		String why = null;
		synchronized (ClientSession.class) {
			if (current != null && !current.closed)
				return;
			String host = Util.getIVEHost();
			URL codeBase = Util.getOriginalCodeBase();
			int port = (codeBase == null || codeBase.getPort() < 0) ? 443 : codeBase.getPort();
			try {
				current = new ClientSession(host, port);
				if (Logger.isLogging())
					Logger.log("src/ClientSession.java", 85, 2, "Session to " + host + ":" + port + " is up");
			}
			catch (Exception e) {
				current = null;
				why = "Cannot open a session to " + host + ":" + port + ": " + e.getMessage();
				Logger.log("src/ClientSession.java", 90, 4, why);
			}
		}
		if (why != null)
			ZaldatixSocket.closeAllWithReason(why);
	}

	static synchronized void shutdown() {
		if (current != null)
			current.close();
		current = null;
	}

	/**
	 * The session that channels go through now; null before start and after shutdown.
	 */
	static ClientSession current() {
		return current;
	}

	boolean isClosed() {
		return closed;
	}

	/**
	 * Closes the TCP connection under the TLS layer at once, which also ends a blocked read.
	 */
	void close() {
		closed = true;
		try {
			plain.close();
		}
		catch (IOException e) {
		}
	}

	synchronized void send(byte[] frames, int len) throws IOException {
		output.write(frames, 0, len);
		output.flush();
	}

	static void writeHeader(OutputStream out, int type, short channel, int len) throws IOException {
		out.write(type);
		out.write(channel >> 8);
		out.write(channel);
		out.write(len >> 8);
		out.write(len);
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0)
				throw new IOException("Connection closed by the gateway");
			if (c != '\r')
				line.append((char)c);
		}
		return line.toString();
	}
}
