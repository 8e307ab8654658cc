/*
 * Checks URL rewriting by ZaldatixURL and resource loading through DelegatingClassLoader. setUp
 * hands Util an applet with the gateway's DSID and a localhost code base, and tearDown clears
 * Util's applets so the next test starts without one. resourceComesThroughGateway puts a small
 * loopback HTTP server behind a URLClassLoader and expects both the rewritten URL and the fetched
 * bytes to come by way of the gateway.
 */
package com.zaldatix;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import gateway.TestGateway;

/** A resource through DelegatingClassLoader and the gateway; the ZaldatixURL rewrite. */
public class RewriteTest {

    @Before
    public void setUp() throws Exception {
        TestGateway.get();
        TunnelTest.applet(TestGateway.DSID, "https://localhost/gw-cached/nc/");
    }

    @After
    public void tearDown() {
        Util.reset();
    }

    @Test
    public void resourceComesThroughGateway() throws Exception {
        // A tiny HTTP backend on loopback that answers every path with "hello".
        ServerSocket backend = new ServerSocket(0, 50, TunnelTest.LOOPBACK);
        new Thread(() -> {
            try {
                while (true) {
                    try (Socket c = backend.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "US-ASCII"));
                        // A HEAD request gets the same headers, length included, but no body.
                        boolean head = in.readLine().startsWith("HEAD");
                        // Reads up to the blank line ending the request headers before answering;
                        // each connection carries one reply and is then closed.
                        while (in.readLine().length() > 0)
                            ;
                        OutputStream out = c.getOutputStream();
                        out.write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
                        if (!head)
                            out.write("hello".getBytes("US-ASCII"));
                    }
                }
            } catch (Exception e) {
            }
        }).start();
        int port = backend.getLocalPort();
        // A null parent makes the URLClassLoader search only the backend URL, so the resource can
        // come from nowhere else.
        DelegatingClassLoader loader = new DelegatingClassLoader(
                new URLClassLoader(new URL[] { new URL("http://127.0.0.1:" + port + "/res/") }, null));
        try {
            // The rewritten form keeps the path, then appends the session, backend host, backend
            // port and, after CT=txt+, the file name; the gateway port 443 is written out.
            assertEquals("https://localhost:443/res/,DSID=" + TestGateway.DSID + ",DanaInfo=127.0.0.1,Port=" + port
                    + ",CT=txt+a.txt", loader.getResource("a.txt").toString());
            assertEquals("hello", new String(loader.getResourceAsStream("a.txt").readAllBytes(), "US-ASCII"));
        } finally {
            backend.close();
        }
    }

    @Test
    public void rewrite() throws Exception {
        URL routed = new ZaldatixURL(new URL("http://backend.example:8080/a/b.html")).resolveUrl();
        // getBasicUrl undoes resolveUrl, giving back the original backend URL.
        assertEquals("http://backend.example:8080/a/b.html", new ZaldatixURL(routed).getBasicUrl().toString());
        // A URL already on the gateway host is only lower-cased and moved to https with port 443,
        // and getBasicUrl gives back http without a port.
        ZaldatixURL gateway = new ZaldatixURL(new URL("http://LOCALHOST/x/y.txt"));
        assertEquals("https://localhost:443/x/y.txt", gateway.resolveUrl().toString());
        assertEquals("http://localhost/x/y.txt", gateway.getBasicUrl().toString());
        // A code base inside a jar moves to the code base folder when its archive entry is a bare name.
        Util.reset();
        TunnelTest.applet(TestGateway.DSID, "https://localhost/gw-cached/nc/", "zaldatix-archive", "app.jar");
        assertEquals("jar:https://localhost/gw-cached/nc/app.jar!/a.txt",
                new ZaldatixURL(new URL("jar:https://localhost/lib/app.jar!/a.txt")).resolveUrl().toString());
    }
}
