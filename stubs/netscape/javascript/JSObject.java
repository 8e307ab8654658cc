package netscape.javascript;

import java.applet.Applet;
import java.util.Collections;
import java.util.Map;

import plugin.AppletHost;

/**
 * Stand-in for the browser plug-in's JavaScript bridge. The window of an applet in the applet host
 * (plugin.AppletHost) has a document whose cookie is the one that the launch page's response set.
 */
public class JSObject {

    private final Map<String, Object> members;

    private JSObject(String name, Object value) {
        members = Collections.singletonMap(name, value);
    }

    public static JSObject getWindow(Applet applet) {
        AppletHost host = (AppletHost) applet.getAppletContext();
        return new JSObject("document", new JSObject("cookie", host.getCookie()));
    }

    public Object getMember(String name) {
        return members.get(name);
    }
}
