package com.zaldatix;

import java.applet.Applet;
import java.net.URL;
import java.util.Vector;

/**
 * Platform checks, URL clean-up and the applets that the library serves: a caller hands in its
 * applet with addApplet, and the session settings are read from the first one's parameters.
 */
public class Util {

	private static Vector applets = new Vector();

	public static boolean isWin32() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	public static boolean isMacOSX() {
		return System.getProperty("os.name", "").startsWith("Mac OS X");
	}

	public static void killThread(Thread thread) {
		if (thread == null || thread == Thread.currentThread())
			return;
		thread.interrupt();
		thread.stop();
	}

	/**
	 * Collapses "//", "/./" and "/x/../" in the path, leaving "scheme://" and the query alone.
	 */
	public static String mergeDotsAndSlashes(String url) {
		int scheme = url.indexOf("://");
		int begin = url.indexOf('/', scheme < 0 ? 0 : scheme + 3);
		if (begin < 0)
			return url;
		int end = url.indexOf('?', begin);
		if (end < 0)
			end = url.length();
		String path = url.substring(begin, end);
		String before;
		do {
			before = path;
			path = path.replace("//", "/").replace("/./", "/")
				.replaceFirst("/(?!\\.\\./)[^/]+/\\.\\./", "/");
		} while (!path.equals(before));
		return url.substring(0, begin) + path + url.substring(end);
	}

	public static synchronized void addApplet(Applet applet) {
		if (!applets.contains(applet))
			applets.addElement(applet);
	}

	public static synchronized Applet getFirstApplet() {
		return applets.isEmpty() ? null : (Applet)applets.firstElement();
	}

	public static synchronized void reset() {
		applets.removeAllElements();
	}

	private static String getParameter(String name) {
		Applet applet = getFirstApplet();
		return (applet == null) ? null : applet.getParameter(name);
	}

	public static String getIVEHost() {
		String host = getParameter("ivehost");
		if (host != null)
			return host;
		URL codeBase = getOriginalCodeBase();
		return (codeBase == null) ? null : codeBase.getHost();
	}

	public static URL getOriginalCodeBase() {
		Applet applet = getFirstApplet();
		return (applet == null) ? null : applet.getCodeBase();
	}

	/**
	 * The session id alone, or with false the rewrite field form "DSID=<id>".
	 */
	public static String getZaldatixDSID(boolean valueOnly) {
		String dsid = getParameter("zaldatix-dsid");
		if (dsid == null || valueOnly)
			return dsid;
		return "DSID=" + dsid;
	}

	public static boolean needToAddDSIDToURL() {
		return getZaldatixDSID(true) != null;
	}

	public static int getZaldatixServiceId() {
		String id = getParameter("zaldatix-service-id");
		return (id == null) ? ZaldatixSocket.DEFAULT_SERVICE_TYPE : Integer.parseInt(id);
	}

	public static String getZaldatixPrefix() {
		return getParameter("zaldatix-prefix");
	}

	public static String getVdiInstanceId() {
		return getParameter("zaldatix-vdi-instance-id");
	}
}
