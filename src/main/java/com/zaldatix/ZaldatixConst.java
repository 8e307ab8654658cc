package com.zaldatix;

import java.applet.Applet;
import java.net.URL;
import java.security.Principal;

/**
 * Facts about where the library runs: the download host, whether its code is signed, its class
 * loader, and the status line of the applet it serves.
 */
public class ZaldatixConst {

	/**
	 * The first applet's code base host; null without an applet or a host.
	 */
	public static String getRemoteHost() {
		URL codeBase = Util.getOriginalCodeBase();
		if (codeBase == null)
			return null;
		String host = codeBase.getHost();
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
	 * The service the library runs for; no host here hands one in, so there is none.
	 */
	public static Principal getDelegate() {
		return null;
	}
}
