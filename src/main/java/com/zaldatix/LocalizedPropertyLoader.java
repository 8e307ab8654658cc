package com.zaldatix;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Reads <base>_<locale>.properties as UTF-8 through a class loader, backed by <base>.properties;
 * a key found in neither gives the caller's default.
 */
public class LocalizedPropertyLoader {

	private final Properties props;

	public LocalizedPropertyLoader(ClassLoader loader, String base, String locale) {
		if (loader == null)
			loader = ClassLoader.getSystemClassLoader();
		Properties fallback = new Properties();
		load(loader, base + ".properties", fallback);
		props = new Properties(fallback);
		if (locale != null)
			load(loader, base + "_" + locale + ".properties", props);
	}

	private static void load(ClassLoader loader, String name, Properties into) {
		InputStream in = loader.getResourceAsStream(name);
		if (in == null)
			return;
		try {
			into.load(new InputStreamReader(in, "UTF-8"));
			in.close();
		}
		catch (IOException e) {
			Logger.log("src/LocalizedPropertyLoader.java", 37, e);
		}
	}

	public String getUTF8Property(String key, String dflt) {
		return props.getProperty(key, dflt);
	}
}
