package com.zaldatix;

import java.applet.Applet;
import java.security.Principal;

/**
 * Facts about where the library runs: the download host, whether its code is signed, its class
 * loader, and the status line of the applet it serves.
 */
public class ZaldatixConst {

	private static Principal delegate = null;

	/**
	 * The first applet's code base host; null without an applet or a host.
	 */
	public static String getRemoteHost() {
		Applet applet = Util.getFirstApplet();
		if (applet == null || applet.getCodeBase() == null)
			return null;
		String host = applet.getCodeBase().getHost();
		return (host.length() == 0) ? null : host;
	}

	public static boolean isSigned() {
		Object[] signers = ZaldatixConst.class.getSigners();
		return signers != null && signers.length > 0;
	}

	public static int getLoaderId() {
		return System.identityHashCode(ZaldatixConst.class.getClassLoader());
	}

	public static void setStatus(String status) {
		Applet applet = Util.getFirstApplet();
		if (applet != null)
			applet.showStatus(status);
	}

	/**
	 * The service the library runs for, as its host hands it in; null by default.
	 */
	public static Principal getDelegate() {
		return delegate;
	}

	public static void setDelegate(Principal service) {
		delegate = service;
	}
}
