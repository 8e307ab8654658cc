/*
 * Loads a page, builds the applet named by its first applet tag and runs it in an AWT frame,
 * acting as both its stub and its context; open must come before show, and show before close.
 */
package plugin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the browser's Java plug-in: a short applet host. It opens a page (https or file),
 * reads its applet tag (code, codebase, width, height and the param tags), makes that applet from
 * the class path, shows it in a frame, calls init and start, and destroy when the frame closes. It
 * keeps the cookie that the page's response set; netscape.javascript.JSObject hands it on.
 *
 * Usage: java --limit-modules java.se -cp target/classes plugin.AppletHost https://localhost/
 */
public class AppletHost implements AppletStub, AppletContext {

    private static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");

    private final Applet applet;
    private final URL documentBase;
    private final URL codeBase;
    private final Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final String cookie;
    private final Map<String, InputStream> streams = new HashMap<String, InputStream>();
    private Frame frame;
    private boolean active = false;

    public AppletHost(Applet applet, URL documentBase, URL codeBase, Map<String, String> params, String cookie) {
        this.applet = applet;
        this.documentBase = documentBase;
        this.codeBase = codeBase;
        this.params.putAll(params);
        this.cookie = (cookie == null) ? "" : cookie;
        applet.setStub(this);
    }

    /**
     * Reads the page and makes the applet that its applet tag names.
     */
    public static AppletHost open(URL page) throws IOException, ReflectiveOperationException {
        URLConnection connection = page.openConnection();
        String html;
        try (InputStream in = connection.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Keeps a single Set-Cookie value (URLConnection returns the last one when the header
        // repeats), cut before its first attribute, whereas a browser's document.cookie holds
        // every cookie the page may read.
        String cookie = connection.getHeaderField("Set-Cookie");
        if (cookie != null && cookie.indexOf(';') >= 0)
            cookie = cookie.substring(0, cookie.indexOf(';'));

        Matcher tag = APPLET.matcher(html);
        if (!tag.find())
            throw new IOException("No applet tag in " + page);
        Map<String, String> attributes = attributes(tag.group(1));
        Map<String, String> params = new HashMap<String, String>();
        Matcher param = PARAM.matcher(tag.group(2));
        while (param.find()) {
            Map<String, String> p = attributes(param.group(1));
            params.put(p.get("name"), p.get("value"));
        }
        params.put("width", attributes.getOrDefault("width", "400"));
        params.put("height", attributes.getOrDefault("height", "200"));
        String code = attributes.get("code").replaceAll("\\.class$", "");
        String base = attributes.get("codebase");
        Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        return new AppletHost(applet, page, (base == null) ? page : new URL(page, base), params, cookie);
    }

    private static Map<String, String> attributes(String tag) {
        Map<String, String> found = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        Matcher m = ATTRIBUTE.matcher(tag);
        while (m.find())
            found.put(m.group(1), m.group(2));
        return found;
    }

    /**
     * Shows the applet in a frame and calls init and start; closing the frame calls stop and destroy.
     */
    public void show() {
        frame = new Frame(documentBase.toString());
        frame.add(applet);
        frame.setSize(Integer.parseInt(params.get("width")), Integer.parseInt(params.get("height")) + 40);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        frame.setVisible(true);
        applet.init();
        frame.validate();
        active = true;
        applet.start();
    }

    public void close() {
        active = false;
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    public Frame getFrame() {
        return frame;
    }

    public String getCookie() {
        return cookie;
    }

    // AppletStub

    public boolean isActive() {
        return active;
    }

    public URL getDocumentBase() {
        return documentBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        applet.setSize(width, height);
    }

    // AppletContext

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return name.equals(params.get("name")) ? applet : null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    /**
     * Only prints the URL, where the browser's plug-in would load it; the two-argument form below
     * likewise just prints the target.
     */
    public void showDocument(URL url) {
        System.out.println("Show document: " + url);
    }

    public void showDocument(URL url, String target) {
        System.out.println("Show document: " + url + " in " + target);
    }

    /**
     * Printed to standard output rather than shown in the browser's status bar.
     */
    public void showStatus(String status) {
        System.out.println("Status: " + status);
    }

    public void setStream(String key, InputStream stream) {
        streams.put(key, stream);
    }

    public InputStream getStream(String key) {
        return streams.get(key);
    }

    public Iterator<String> getStreamKeys() {
        return streams.keySet().iterator();
    }

    public static void main(String[] args) throws Exception {
        AppletHost host = open(new URL(args[0]));
        host.show();
        host.getFrame().addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                System.exit(0);
            }
        });
    }
}
