package com.zaldatix;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A host as the library names it: a name, resolved through the gateway only when its address is
 * asked for, or an IPv4 literal.
 */
public class ZaldatixInetAddress {

	private String hostName;
	private byte[] address;

	public ZaldatixInetAddress(String host) {
		hostName = host;
		address = stringToIP(host);
	}

	/**
	 * Takes the name the address already carries, without a reverse lookup.
	 */
	public ZaldatixInetAddress(InetAddress addr) {
		String s = addr.toString();
		int slash = s.indexOf('/');
		hostName = (slash > 0) ? s.substring(0, slash) : addr.getHostAddress();
		address = addr.getAddress();
	}

	public String getHostName() {
		return hostName;
	}

	public byte[] getAddress() throws UnknownHostException {
		if (address == null)
			address = ZaldatixSocket.getHostAddress(hostName);
		return address;
	}

	public String getHostAddress() throws UnknownHostException {
		byte[] a = getAddress();
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < a.length; i++)
			s.append(i == 0 ? "" : ".").append(a[i] & 0xFF);
		return s.toString();
	}

	/**
	 * The four bytes of a dotted IPv4 literal; null for anything else.
	 */
	public static byte[] stringToIP(String s) {
		if (s == null || !s.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
			return null;
		String[] parts = s.split("\\.");
		byte[] ip = new byte[4];
		for (int i = 0; i < 4; i++) {
			int b = Integer.parseInt(parts[i]);
			if (b > 255)
				return null;
			ip[i] = (byte)b;
		}
		return ip;
	}

	public static ZaldatixInetAddress getLocalHost() {
		try {
			return new ZaldatixInetAddress(InetAddress.getLocalHost());
		}
		catch (UnknownHostException e) {
			return new ZaldatixInetAddress(InetAddress.getLoopbackAddress());
		}
	}
}
