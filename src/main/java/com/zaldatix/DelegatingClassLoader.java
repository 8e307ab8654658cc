/*
 * Routes resource and class lookups to ZaldatixStatic helpers, passing the parent loader given at
 * construction, and logs each call first when Logger reports logging is on.
 */
package com.zaldatix;

import java.io.InputStream;
import java.net.URL;

/**
 * Sends resource and class lookups through ZaldatixStatic with the stored parent rather than the
 * standard ClassLoader delegation.
 */
public class DelegatingClassLoader extends ClassLoader {
    /**
     * Stored here because every lookup hands it to ZaldatixStatic; it is not passed to the
     * superclass constructor, so standard parent delegation never uses it.
     */
    private ClassLoader parent;

    public DelegatingClassLoader(ClassLoader parent) {
        this.parent = parent;
    }
    public URL getResource(String name) {
        // The isLogging check comes first, so the message string is built only when logging is on.
        if (Logger.isLogging())
            Logger.log("src/ZaldatixClassLoader.java", 19, 2,
                       "getResource called with "+name);
        return ZaldatixStatic.getResource(parent, name);
    }

    public InputStream getResourceAsStream(String name) {
        if (Logger.isLogging())
            Logger.log("src/ZaldatixClassLoader.java", 25, 2,
                       "getResourceAsStream called with "+name);
        return ZaldatixStatic.getResourceAsStreamImpl(parent, name, false);
    }
    
    public Class loadClass(String name) throws ClassNotFoundException {
        if (Logger.isLogging())
            Logger.log("src/ZaldatixClassLoader.java", 32, 2,
                       "loadClass called with "+name);
        return ZaldatixStatic.loadClass(parent, name);
    }
}
