/*
 * Exercises ZaldatixSocket and ConnectedSocket over the test gateway against a loopback echo
 * server started once for the class, along with name lookups, the channel table and recovery after
 * the gateway stops. Each test first hands Util an applet through applet, from which the library
 * reads its host and session. tearDown resets every socket and clears the applets so channels and
 * session settings do not carry into the next test. RewriteTest reuses applet and LOOPBACK.
 */
package com.zaldatix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import gateway.Gateway;
import gateway.TestGateway;
import plugin.AppletHost;

/** Sockets, name lookups, the channel table and the watcher through the gateway stand-in. */
public class TunnelTest {

    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    static ServerSocket echo;

    @BeforeClass
    public static void startServers() throws Exception {
        TestGateway.get();
        // Port 0 picks a free port; each accepted connection gets its own thread that copies input
        // back until the peer closes.
        echo = new ServerSocket(0, 50, LOOPBACK);
        new Thread(() -> {
            try {
                while (true) {
                    Socket c = echo.accept();
                    new Thread(() -> {
                        try {
                            c.getInputStream().transferTo(c.getOutputStream());
                            c.close();
                        } catch (IOException e) {
                        }
                    }).start();
                }
            } catch (IOException e) {
            }
        }).start();
    }

    /** Hands the library an applet as the plug-in would: ivehost localhost, the given DSID, more name-value pairs. */
    static void applet(String dsid, String codeBase, String... more) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("ivehost", "localhost");
        params.put("zaldatix-dsid", dsid);
        // more must hold an even count of strings, read as name, value pairs.
        for (int i = 0; i < more.length; i += 2)
            params.put(more[i], more[i + 1]);
        Applet applet = new Applet();
        new AppletHost(applet, new URL(codeBase), new URL(codeBase), params, null);
        // Util reads its parameters from the first applet added, so a second applet without
        // Util.reset would leave the earlier settings in force.
        Util.addApplet(applet);
    }

    @After
    public void tearDown() {
        ZaldatixSocket.resetAll();
        Util.reset();
    }

    static String echoed(ZaldatixSocket s, String line) throws IOException {
        s.getOutputStream().write(line.getBytes("UTF-8"));
        byte[] b = new byte[line.length()];
        InputStream in = s.getInputStream();
        // read may return fewer bytes than asked, so it loops until the whole echo is in; the
        // buffer is sized by chars, which equals bytes only for single-byte text.
        for (int n = 0; n < b.length; )
            n += in.read(b, n, b.length - n);
        return new String(b, "UTF-8");
    }

    @Test
    public void openWriteReadClose() throws Exception {
        applet(TestGateway.DSID, "https://localhost/gw-cached/nc/");
        ConnectedSocket s = new ConnectedSocket("localhost", echo.getLocalPort());
        assertTrue(s.isConnected());
        assertEquals("hello\n", echoed(s, "hello\n"));
        // close, with a linger of 5 seconds and one byte just written, must still end in
        // STATE_CLOSED with no channel left open.
        s.setSoLinger(true, 5);
        s.getOutputStream().write('x');
        s.close();
        assertEquals(ZaldatixSocket.STATE_CLOSED, s._state);
        assertFalse(ZaldatixSocket.hasOpenChannels());
    }

    @Test
    public void connectTimeout() throws Exception {
        applet(TestGateway.DSID, "https://localhost/gw-cached/nc/");
        // A listener whose accept queue is full drops new connections unanswered.
        ServerSocket full = new ServerSocket(0, 1, LOOPBACK);
        List<Socket> queued = new ArrayList<Socket>();
        try {
            // Connects with a 300 ms limit until one times out, which shows the backlog of 1 is
            // full; fail runs only if all ten connect.
            for (int i = 0; i < 10; i++) {
                Socket c = new Socket();
                queued.add(c);
                c.connect(full.getLocalSocketAddress(), 300);
            }
            fail("accept queue never filled");
        } catch (SocketTimeoutException e) {
        }
        ZaldatixSocket s = new ZaldatixSocket();
        try {
            // Through the gateway the open toward the full listener gets no answer, so the 1000 ms
            // limit raises SocketTimeoutException.
            s.connectWithHostPort(new ZaldatixInetAddress("127.0.0.1"), full.getLocalPort(), 1000);
            fail("connected");
        } catch (SocketTimeoutException e) {
        } finally {
            s.close();
            full.close();
            for (Socket c : queued)
                c.close();
        }
    }

    @Test
    public void nameLookups() throws Exception {
        // A file: code base names no download host, so any name may be asked for.
        applet(TestGateway.DSID, "file:/tmp/");
        assertArrayEquals(new byte[] { 127, 0, 0, 1 }, ZaldatixSocket.getAllHostAddresses("localhost")[0]);
        assertEquals("127.0.0.1", new ZaldatixInetAddress("localhost").getHostAddress());
        try {
            ZaldatixSocket.getAllHostAddresses("nosuch.invalid");
            fail("resolved");
        } catch (UnknownHostException e) {
        }
        try (Socket plain = new Socket(LOOPBACK, echo.getLocalPort(), InetAddress.getByName("127.0.0.2"), 0)) {
            assertEquals("127.0.0.2", ZaldatixSocket.getLocalAddress(plain).getHostAddress());
        }
    }

    @Test
    public void downloadHostOnly() throws Exception {
        applet(TestGateway.DSID, "https://localhost/gw-cached/nc/");
        // The literal of the download host passes: localhost is resolved through the gateway.
        assertTrue(new ConnectedSocket("127.0.0.1", echo.getLocalPort()).isConnected());
        for (String host : new String[] { "example.org", "127.0.0.2" }) {
            try {
                new ConnectedSocket(host, echo.getLocalPort());
                fail(host);
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Security exception, host " + host));
            }
        }
    }

    @Test
    public void channelTable() throws Exception {
        applet(TestGateway.DSID, "https://localhost/gw-cached/nc/");
        Socket parent = new Socket();
        ZaldatixSocket child = new ZaldatixSocket();
        // setParent registers the child so it can be found again from its parent socket.
        child.setParent(parent);
        assertSame(child, ZaldatixSocket.getSocketWithParent(parent));
        ConnectedSocket[] open = new ConnectedSocket[ZaldatixSocket.MAX_CHANNELS];
        for (int i = 0; i < open.length; i++) {
            open[i] = new ConnectedSocket("localhost", echo.getLocalPort());
            // Channel ids come out in table order; the mask keeps the low bits that index the
            // table and ignores any higher bits.
            assertEquals(i, open[i].channelId() & (ZaldatixSocket.MAX_CHANNELS - 1));
        }
        try {
            // One more than MAX_CHANNELS is refused with a fixed message.
            new ConnectedSocket("localhost", echo.getLocalPort());
            fail("33rd channel");
        } catch (IOException e) {
            assertEquals("Too many open connections", e.getMessage());
        }
        // The last slot still carries data, so a full table does not stop existing channels.
        assertEquals("ok", echoed(open[31], "ok"));
        assertFalse(ZaldatixSocket.TestNLockDown());
        // resetAll ends every channel with end of stream and leaves lock-down set with
        // opensInProgress at -1, until ReleaseNotify brings it back to 0.
        ZaldatixSocket.resetAll();
        for (ConnectedSocket s : open)
            assertEquals(-1, s.getInputStream().read());
        assertTrue(ZaldatixSocket.TestNLockDown());
        assertEquals(-1, ZaldatixSocket.opensInProgress);
        ZaldatixSocket.ReleaseNotify();
        assertEquals(0, ZaldatixSocket.opensInProgress);
    }

    @Test
    public void gatewayRestart() throws Exception {
        applet(TestGateway.DSID, "https://localhost/gw-cached/nc/");
        Gateway gateway = TestGateway.get();
        ConnectedSocket s = new ConnectedSocket("localhost", echo.getLocalPort());
        try {
            // Stopping the gateway ends the open stream and leaves the socket disconnected; a
            // socket made after restart works again.
            gateway.stop();
            assertEquals(-1, s.getInputStream().read());
        } finally {
            gateway.start();
        }
        assertFalse(s.isConnected());
        assertEquals("again", echoed(new ConnectedSocket("localhost", echo.getLocalPort()), "again"));
    }

    @Test
    public void wrongSessionId() throws Exception {
        // A session id the gateway rejects fails the open with a generic message, leaving no
        // channel open and no current ClientSession.
        applet("wrong", "https://localhost/gw-cached/nc/");
        try {
            new ConnectedSocket("localhost", echo.getLocalPort());
            fail("opened");
        } catch (IOException e) {
            assertEquals("Unable to open connection", e.getMessage());
        }
        assertFalse(ZaldatixSocket.hasOpenChannels());
        assertNull(ClientSession.current());
    }
}
