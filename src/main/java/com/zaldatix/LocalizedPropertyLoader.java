package com.zaldatix;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Reads <base>_<locale>.properties as UTF-8 through a class loader; a key it lacks gives the
 * caller's default.
 */
public class LocalizedPropertyLoader {

	private final Properties props = new Properties();

	public LocalizedPropertyLoader(ClassLoader loader, String base, String locale) {
		InputStream in = loader.getResourceAsStream(base + "_" + locale + ".properties");
		if (in == null)
			return;
		try {
			props.load(new InputStreamReader(in, "UTF-8"));
			in.close();
		}
		catch (IOException e) {
			Logger.log("src/LocalizedPropertyLoader.java", 25, e);
		}
	}

	public String getUTF8Property(String key, String dflt) {
		return props.getProperty(key, dflt);
	}
}
