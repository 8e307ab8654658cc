/*
 * Runs an HTTPS server bound only to loopback, with a key that keytool makes on the first start,
 * and accepts the single session id given at construction. Each accepted socket gets its own
 * thread, which serves one request and then closes the socket; "/tunnel" instead hands the socket
 * to Tunnel until the client leaves. The launch pages need no cookie, and rewritten paths check
 * the DSID carried in their field or cookie. Every other path needs the matching DSID cookie or
 * gets 401: the archive built from the NC class is served, and anything else is 404.
 */
package gateway;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the secure-access gateway, on loopback. HTTPS (port 443 unless told otherwise) with
 * a self-signed key that keytool makes on the first start; the same file is the clients' trust
 * store. It issues one session id (DSID) and refuses a wrong one with 401. It serves the launch
 * page ("/", and "/uninstall" with action=uninstall), the client archive in the code base folder
 * (built from the client stand-in NC), the tunnel of com.zaldatix.ClientSession ("/tunnel", see
 * Tunnel), and answers a URL carrying the rewrite field (",DanaInfo=host...+") by fetching it from
 * the named backend.
 *
 * Usage: java --limit-modules java.se -cp target/classes gateway.Gateway [port [dsid]]
 */
public class Gateway {

    public static final String CODE_BASE = "/gw-cached/nc/";
    public static final String ARCHIVE = "ncLinuxApp.jar";
    static final String PASSWORD = "changeit";

    private final int port;
    private final String dsid;
    private final File keystore = new File(System.getProperty("gateway.keystore", "target/gateway.p12"));
    private final Set<Socket> connections = Collections.synchronizedSet(new HashSet<Socket>());
    private ServerSocket server;
    private byte[] archive;
    private String certMd5;

    public Gateway(int port, String dsid) {
        this.port = port;
        this.dsid = dsid;
    }

    public synchronized void start() throws Exception {
        if (!keystore.exists())
            makeKey();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        certMd5 = hex(MessageDigest.getInstance("MD5").digest(ks.getCertificate("gateway").getEncoded()));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        archive = buildArchive();
        server = context.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        final ServerSocket listening = server;
        Thread acceptor = new Thread("gateway " + port) {
            public void run() {
                try {
                    while (true) {
                        final Socket s = listening.accept();
                        connections.add(s);
                        new Thread("gateway connection") {
                            public void run() {
                                serve(s);
                            }
                        }.start();
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Closes the listening socket and every open connection, tunnels included.
     */
    public synchronized void stop() throws IOException {
        if (server != null)
            server.close();
        server = null;
        synchronized (connections) {
            for (Socket s : connections)
                s.close();
            connections.clear();
        }
    }

    private void makeKey() throws IOException, InterruptedException {
        keystore.getAbsoluteFile().getParentFile().mkdirs();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "gateway", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
        if (p.waitFor() != 0)
            throw new IOException("keytool failed");
    }

    /**
     * The client archive: network_connect/NC.jar holding the client stand-in, and the service
     * program that InstallNC puts in place, network_connect/installer/ncsvc.
     */
    private byte[] buildArchive() throws IOException {
        ByteArrayOutputStream client = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(client);
             InputStream nc = Gateway.class.getClassLoader().getResourceAsStream("NC.class")) {
            jar.putNextEntry(new JarEntry("NC.class"));
            nc.transferTo(jar);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            jar.putNextEntry(new JarEntry("network_connect/NC.jar"));
            jar.write(client.toByteArray());
            jar.putNextEntry(new JarEntry("network_connect/installer/ncsvc"));
            jar.write("#!/bin/sh\n# Stand-in for the client's service program: it does nothing.\nexit 0\n"
                    .getBytes(StandardCharsets.US_ASCII));
        }
        return bytes.toByteArray();
    }

    private void serve(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0)
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            String path = request[1];
            String session = cookie(headers.get("cookie"));
            boolean head = request[0].equals("HEAD");
            if (path.equals("/") || path.equals("/uninstall")) {
                String host = headers.getOrDefault("host", "localhost").replaceAll(":\\d+$", "");
                respond(out, 200, "text/html", page(host, path.equals("/uninstall")), head,
                        "Set-Cookie: DSID=" + dsid + "; path=/; secure\r\n");
            } else if (path.contains(",DanaInfo=")) {
                rewritten(path, session, out, head);
            } else if (!dsid.equals(session)) {
                respond(out, 401, "text/plain", "Session ended".getBytes(StandardCharsets.US_ASCII), head, "");
            } else if (path.equals(CODE_BASE + ARCHIVE)) {
                respond(out, 200, "application/java-archive", archive, head, "");
            } else if (path.equals("/tunnel")) {
                out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                new Tunnel(in, out).run();
            } else {
                respond(out, 404, "text/plain", "Not found".getBytes(StandardCharsets.US_ASCII), head, "");
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
            connections.remove(s);
        }
    }

    private byte[] page(String host, boolean uninstall) {
        String html = "<html><head><title>Launch</title></head><body>\n"
                + "<applet code=\"SecureNCLauncher\" codebase=\"" + CODE_BASE + "\" width=\"400\" height=\"120\">\n"
                + param("ivehost", host) + param("zaldatix-dsid", dsid) + param("cert_md5", certMd5)
                + param("log_level", "10") + param("enable_logging", "1") + param("enable_logupload", "0")
                + (uninstall ? param("action", "uninstall") : "")
                + "</applet>\n</body></html>\n";
        return html.getBytes(StandardCharsets.UTF_8);
    }

    private static String param(String name, String value) {
        return "<param name=\"" + name + "\" value=\"" + value + "\">\n";
    }

    /**
     * Fetches a path that carries the rewrite field ",DSID=..,DanaInfo=host[,Port=n][,SSL],CT=..+"
     * from the named backend, the field taken out of the path.
     */
    private void rewritten(String path, String session, OutputStream out, boolean head) throws IOException {
        int dsidField = path.indexOf(",DSID=");
        int start = (dsidField >= 0 && dsidField < path.indexOf(",DanaInfo=")) ? dsidField : path.indexOf(",DanaInfo=");
        int end = path.indexOf('+', start);
        if (end < 0) {
            respond(out, 404, "text/plain", "Bad rewrite field".getBytes(StandardCharsets.US_ASCII), head, "");
            return;
        }
        String host = null;
        String protocol = "http";
        int backendPort = -1;
        for (String field : path.substring(start + 1, end).split(",")) {
            if (field.startsWith("DanaInfo="))
                host = field.substring("DanaInfo=".length());
            else if (field.startsWith("Port="))
                backendPort = Integer.parseInt(field.substring("Port=".length()));
            else if (field.equals("SSL"))
                protocol = "https";
            else if (field.startsWith("DSID="))
                session = field.substring("DSID=".length());
        }
        if (!dsid.equals(session)) {
            respond(out, 401, "text/plain", "Session ended".getBytes(StandardCharsets.US_ASCII), head, "");
            return;
        }
        URL backend = new URL(protocol, host, backendPort, path.substring(0, start) + path.substring(end + 1));
        HttpURLConnection c = (HttpURLConnection) backend.openConnection();
        int code = c.getResponseCode();
        InputStream body = (code < 400) ? c.getInputStream() : c.getErrorStream();
        respond(out, code, c.getContentType(), (body == null) ? new byte[0] : body.readAllBytes(), head, "");
    }

    private static void respond(OutputStream out, int code, String type, byte[] body, boolean head, String headers)
            throws IOException {
        String status = "HTTP/1.1 " + code + (code < 400 ? " OK" : " Error") + "\r\n";
        out.write((status + "Content-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n"
                + headers + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        if (!head)
            out.write(body);
        out.flush();
    }

    private static String cookie(String header) {
        if (header == null)
            return null;
        for (String c : header.split(";")) {
            c = c.trim();
            if (c.startsWith("DSID="))
                return c.substring("DSID=".length());
        }
        return null;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0)
                throw new IOException("Connection closed");
            if (c != '\r')
                line.append((char) c);
        }
        return line.toString();
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes)
            s.append(String.format("%02x", b));
        return s.toString();
    }

    public static void main(String[] args) throws Exception {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 443;
        String dsid = (args.length > 1) ? args[1] : hex(SecureRandom.getInstanceStrong().generateSeed(16));
        Gateway gateway = new Gateway(port, dsid);
        gateway.start();
        System.out.println("Gateway on https://localhost" + (port == 443 ? "" : ":" + port) + "/ DSID=" + dsid);
        Thread.currentThread().join();
    }
}
