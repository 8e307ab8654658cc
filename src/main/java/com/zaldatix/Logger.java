package com.zaldatix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The library's and the launcher's debug log. Callers decide with isLogging() whether a line is
 * wanted, so every log() call writes one line: time, file:line, level and text. Lines go to
 * standard error until setConfigurationPath names a file.
 */
public class Logger {

	/**
	 * The per-user folder under user.home that the launcher and its white list use.
	 */
	public static final String USER_DIR = "/.juniper_networks/";

	private static int level = 0;
	private static PrintStream out = null;
	private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public static boolean isLogging() {
		return level > 0;
	}

	public static synchronized void log(String file, int line, int level, String msg) {
		PrintStream o = (out != null) ? out : System.err;
		o.println(TIME.format(new Date()) + " " + file + ":" + line + " [" + level + "] " + msg);
	}

	public static void log(String file, int line, int level, String pattern, Object[] args) {
		log(file, line, level, MessageFormat.format(pattern, args));
	}

	public static void log(String file, int line, Exception e) {
		log(file, line, 4, "Exception: " + e);
	}

	public static synchronized void flush() {
		if (out != null)
			out.flush();
	}

	/**
	 * Sends the lines to <dir>/<name>.log, appending; an empty dir means the per-user folder.
	 */
	public static synchronized void setConfigurationPath(String dir, String name) {
		if (dir == null || dir.length() == 0)
			dir = System.getProperty("user.home") + USER_DIR;
		File file = new File(dir, name + ".log");
		try {
			file.getParentFile().mkdirs();
			PrintStream o = new PrintStream(new FileOutputStream(file, true), true, "UTF-8");
			if (out != null)
				out.close();
			out = o;
		}
		catch (IOException e) {
			log("src/Logger.java", 62, e);
		}
	}

	/**
	 * Returns the level that was in force before.
	 */
	public static synchronized int setConfigurationLevel(int newLevel) {
		int old = level;
		level = newLevel;
		return old;
	}
}
