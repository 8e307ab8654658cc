package com.zaldatix;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stream helpers, and the resource and class lookups of DelegatingClassLoader: a resource comes
 * from its parent's URL, routed through the gateway.
 */
public class ZaldatixStatic {

	/**
	 * Two bytes, big-endian, unsigned; the end of the stream is an IOException.
	 */
	public static int readShort(InputStream in) throws IOException {
		int high = readByte(in) & 0xFF;
		return (high << 8) | (readByte(in) & 0xFF);
	}

	public static byte readByte(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException("Unexpected end of stream");
		return (byte)b;
	}

	/**
	 * The parent's URL for name, rewritten by ZaldatixURL to go through the gateway; null when the
	 * parent has no such resource.
	 */
	public static URL getResource(ClassLoader parent, String name) {
		URL url = parent.getResource(name);
		if (url == null)
			return null;
		try {
			return new ZaldatixURL(url).resolveUrl();
		}
		catch (MalformedURLException e) {
			Logger.log("src/ZaldatixStatic.java", 43, e);
			return url;
		}
	}

	public static InputStream getResourceAsStreamImpl(ClassLoader parent, String name, boolean useCaches) {
		URL url = getResource(parent, name);
		if (url == null)
			return null;
		try {
			URLConnection connection = url.openConnection();
			connection.setUseCaches(useCaches);
			return connection.getInputStream();
		}
		catch (IOException e) {
			if (Logger.isLogging())
				Logger.log("src/ZaldatixStatic.java", 59, 2, "Cannot open " + url + ": " + e);
			return null;
		}
	}

	public static Class loadClass(ClassLoader parent, String name) throws ClassNotFoundException {
		return parent.loadClass(name);
	}
}
