/*
 * Parses a URL and splits out the DSID, DanaInfo, Port and SSL fields embedded in its path. The
 * constructors reset every field, then initFromString optionally unescapes the string, removes the
 * comma-separated field block that runs from the first ",DSID="/",DanaInfo=" marker (or its
 * underscore form) to the next '+', strips a leading "jar:", and splits the rest with
 * java.net.URL. resolveUrl rewrites the address to https on port 443 of the host from
 * Util.getIVEHost(), inserting a regenerated field block before the last path segment. getBasicUrl
 * reverses that to the destination host and port. Both fall back to the URL given to the
 * constructor when rebuilding fails, and m_jarUrl makes every result carry the "jar:" prefix
 * again.
 */
package com.zaldatix;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

class ZaldatixURL {

    /**
     * Built from a string, so m_original stays null and the fallbacks in getBasicUrl and
     * resolveUrl rethrow instead of returning it.
     */
    ZaldatixURL(String urlString) {
        m_protocol = null;
        m_host = null;
        m_url = null;
        m_dsid = null;
        m_danaInfo = null;
        m_danaPort = -1;
        m_port = -1;
        m_DanaProtocol = "http";
        m_file = "/";
        m_jarUrl = false;
        initFromString(urlString);
    }

    /**
     * The given URL is kept as the fallback; m_url is replaced by the parsed URL if initFromString
     * succeeds.
     */
    ZaldatixURL(URL originalURL) {
        m_protocol = null;
        m_host = null;
        m_url = null;
        m_dsid = null;
        m_danaInfo = null;
        m_danaPort = -1;
        m_port = -1;
        m_DanaProtocol = "http";
        m_file = "/";
        m_jarUrl = false;
        m_original = originalURL;
        m_url = originalURL;
        initFromString(originalURL.toString());
    }

    URL buildUrl(String protocol, String host, int port, String file)
        throws MalformedURLException {

        if (!m_jarUrl) {
            return (new URL(protocol, host, port, file));
        }

        String urlString;
        if (port > 0) {
            urlString = protocol + "://" + host + ":" + port + file;
        } else {
            urlString = protocol + "://" + host + file;
        }

        return (new URL("jar", "", -1, urlString));

    }

    // The URL as it would be addressed without rewriting through the IVE.
    URL getBasicUrl() throws MalformedURLException {
        try {
            if (m_protocol != null && m_protocol.startsWith("http")) {
                String iveHost = Util.getIVEHost();
                if (m_host != null && m_host.equalsIgnoreCase(iveHost)) {
                    URL url;
                    if (m_danaInfo == null) {
                        url = new URL(m_DanaProtocol, iveHost, m_danaPort,
                            m_file);
                    } else {
                        url = new URL(m_DanaProtocol, m_danaInfo, m_danaPort,
                            m_file);
                    }
                    if (m_jarUrl) {
                        return new URL("jar:" + url.toString());
                    }
                    return url;
                }
                return buildUrl(m_protocol, m_host, m_port, m_file);
            }
            // Protocols other than http and https keep their whole text in m_file.
            if (m_original != null) {
                return m_original;
            }
            return new URL(m_file);
        } catch (MalformedURLException e) {
            Logger.log("src/ZaldatixURL.java", 449, e);
            if (m_original != null) {
                return m_original;
            }
            throw e;
        }
    }

    /**
     * Returns the DanaInfo host only when the URL points at the host from Util.getIVEHost();
     * otherwise it returns the URL's own host.
     */
    String getEffectiveHost() {

        if (m_danaInfo == null) {
            return m_host;
        }

        String iveHost = Util.getIVEHost();
        if (!m_host.equalsIgnoreCase(iveHost)) {
            return m_host;
        }

        return m_danaInfo;

    }

    URL resolveUrl() throws MalformedURLException {
        try {
            String codeBase = null;
            if (m_url != null) {
                codeBase = m_url.toString();
            }
            // A code base inside a jar is re-based on the zaldatix-archive entry that names the
            // same jar file. Everything from '!' on is kept, so the entry path inside the jar is
            // unchanged.
            if (m_url != null && codeBase != null &&
                codeBase.indexOf("jar!") > 0) {

                try {
                    URL iveURL = Util.getOriginalCodeBase();
                    String archive =
                        Util.getFirstApplet().getParameter("zaldatix-archive");
                    boolean foundvalue = false;

                    if (archive != null) {
                        String file =
                            codeBase.substring(0, codeBase.indexOf(".jar!") + 4);
                        String iveBase = null;
                        String jarFileName = null;

                        int chunkIndex = file.lastIndexOf("/");
                        if (chunkIndex >= 0) {
                            jarFileName = file.substring(chunkIndex + 1);
                            int jarNameIndex = archive.indexOf(jarFileName);

                            if (jarNameIndex >= 0) {

                                // check on each archive to see if the endpoint
                                // contain this jar file name any matching entry
                                // will be a part of return URL

                                StringTokenizer tokenizer =
                                    new StringTokenizer(archive, ",", false);

                                while (tokenizer.hasMoreTokens()) {
                                    String token = tokenizer.nextToken();
                                    if (token.indexOf(jarFileName) >= 0) {
                                        foundvalue = true;
                                        iveBase = token;
                                        break;
                                    }
                                }
                            }
                        }

                        if (foundvalue) {
                            int bangIndex = codeBase.indexOf("!");
                            // A token starting with "http:" serves as the base itself; any other
                            // token uses Util.getOriginalCodeBase(), and if that is null control
                            // falls through to the ordinary rewrite below.
                            if (iveBase.startsWith("http:")) {

                                if (m_jarUrl) {
                                    return (new URL("jar:" + iveBase +
                                        jarFileName +
                                        codeBase.substring(bangIndex)));
                                } else {
                                    return (new URL(iveBase + jarFileName +
                                        codeBase.substring(bangIndex)));
                                }

                            } else if (iveURL != null) {
                                if (!m_jarUrl) {
                                    return (new URL(iveURL.toString() +
                                        jarFileName +
                                        codeBase.substring(bangIndex)));
                                } else {
                                    return (new URL("jar:" + iveURL.toString() +
                                        jarFileName +
                                        codeBase.substring(bangIndex)));
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    if (Logger.isLogging()) {
                        Logger.log("src/ZaldatixURL.java", 325,
                            2, "getURL" +
                            ":Rewritten excption: " + ex.toString() +
                            "FallBack to original Sequence");
                    }

                }

            }

            if (m_protocol != null && m_protocol.startsWith("http")) {

                // Without a host nothing can be rewritten, so the original URL, or failing that
                // m_file, is used.
                if (m_host == null) {
                    Logger.log("src/ZaldatixURL.java", 343,
                        4, "No url host in: " + m_file +
                        " proto: " + m_protocol);
                    if (m_original != null) {
                        return m_original;
                    }
                    return new URL(m_file);
                }

                String iveHost = Util.getIVEHost();
                // Already addressed to the host from Util.getIVEHost(): the URL is rebuilt on
                // https port 443, with a fresh field block when it carried DanaInfo.
                if (m_host.equalsIgnoreCase(iveHost)) {

                    if (m_danaInfo == null) {
                        return buildUrl("https", iveHost, 443, m_file);
                    }

                    String danaInfo = buildDanaInfo(m_danaInfo, m_danaPort,
                        m_DanaProtocol);

                    // Directory paths get the block appended: "/a/" becomes
                    // "/a/,DanaInfo=srv,CT=txt+", plus any DSID field first.
                    if (m_file.endsWith("/")) {
                        return buildUrl("https", iveHost, 443,
                            m_file + danaInfo);
                    }

                    // The block goes before the last segment, which is the form initFromString
                    // parses back. "/a/x.html" becomes "/a/,DanaInfo=srv,Port=8080,CT=txt+x.html".
                    // For jars the last slash before '!' is used, so the block lands before
                    // "app.jar" and the entry path is kept.
                    int lastSlash = m_file.lastIndexOf("/");
                    if (m_jarUrl) {
                        int end = m_file.indexOf("!");
                        if (end > 0) {
                            lastSlash = m_file.lastIndexOf("/", end);
                        }
                    }
                    return buildUrl("https", iveHost, 443,
                        m_file.substring(0, lastSlash + 1) + danaInfo +
                        m_file.substring(lastSlash + 1));
                }

                // Non-IVE destination: route it through the IVE host with DanaInfo.
                String danaInfo = buildDanaInfo(m_host, m_port, m_protocol);
                if (m_file.endsWith("/")) {
                    return buildUrl("https", iveHost, 443,
                        m_file + danaInfo + "/");
                }

                int lastSlash = m_file.lastIndexOf("/");
                if (m_jarUrl) {
                    int end = m_file.indexOf("!");
                    if (end > 0) {
                        lastSlash = m_file.lastIndexOf("/", end);
                    }
                }

                return buildUrl("https", iveHost, 443,
                    m_file.substring(0, lastSlash + 1) + danaInfo +
                    m_file.substring(lastSlash + 1));
            }

            if (m_original != null) {
                return m_original;
            }

            // A protocol of "file" only occurs after a "jar:" prefix was stripped, so
            // "jar:file:/x/app.jar!/a" is rebuilt as "jar:file:/x/app.jar!/a".
            if (m_protocol != null && m_protocol.equals("file")) {
                if (m_jarUrl) {
                    return new URL("jar:" + m_protocol + ':' + m_file);
                } else {
                    return new URL(m_protocol + ':' + m_file);
                }
            }

            return new URL(m_file);

        } catch (MalformedURLException e) {
            if (Logger.isLogging()) {
                Logger.log("src/ZaldatixURL.java", 394, 2,
                    "getURL exception: " + e);
            }
            if (m_original != null) {
                if (Logger.isLogging()) {
                    Logger.log("src/ZaldatixURL.java", 396, 2,
                        "getURL Failed, use original: " + m_original);
                }
                return m_original;
            } else {
                throw e;
            }
        }

    }

    boolean hasDanaInfo() {
        return (m_danaInfo != null);
    }

    private void initFromString(String url) {

        // A null string leaves m_file null and every other field at its default.
        if (url == null) {
            m_file = null;
            return;
        }

        // Without a colon the fields keep their defaults, so m_file stays "/".
        int colon = url.indexOf(":");
        if (colon < 0) {
            if (Logger.isLogging()) {
                Logger.log("src/ZaldatixURL.java", 113, 2,
                    "initFromString: no protocol found, skipping: " + url);
            }
            return;
        }

        String protocol = url.substring(0, colon);
        if (!protocol.equals("http") && !protocol.equals("https") &&
            !protocol.equals("jar")) {
            m_file = url;
            return;
        }

        // Escaped field blocks are decoded only when both a lowercase "%2c" and a lowercase "%3d"
        // appear.
        if (url.indexOf("%2c") > 0 && url.indexOf("%3d") > 0) {
            url = unescape(url);
        }

        // The comma form of each marker is looked for first; whichever marker comes earlier starts
        // the block.
        int dsid = url.indexOf(",DSID=");
        int danaInfo = url.indexOf(",DanaInfo=");
        if (dsid < 0) {
            dsid = url.indexOf("_DSID=");
        }
        if (danaInfo < 0) {
            danaInfo = url.indexOf("_DanaInfo=");
        }

        if (dsid >= 0 || danaInfo >= 0) {
            int start = -1;
            if (dsid < 0) {
                start = danaInfo;
            } else if (danaInfo < 0) {
                start = dsid;
            } else if (dsid < danaInfo) {
                start = dsid;
            } else {
                start = danaInfo;
            }

            // The block ends at the first '+' after its start; if there is none, the fields stay
            // in the URL and none are extracted.
            int end = url.indexOf("+", start);

            if (end >= 0) {
                // Underscores become commas so "_DSID=…_DanaInfo=…" tokenizes like the comma form.
                String infos = url.substring(start, end).replace('_', ',');
                String file = url.substring(0, start);
                url = file + url.substring(end + 1);

                StringTokenizer tokenizer = new StringTokenizer(infos, ",");
                while (tokenizer.hasMoreTokens()) {
                    String info = tokenizer.nextToken();
                    if (info.startsWith("DanaInfo=")) {
                        m_danaInfo =
                            info.substring("DanaInfo=".length());
                    } else if (info.startsWith("Port=")) {
                        // A non-numeric Port value throws NumberFormatException out of the
                        // constructor, since it is outside the try below.
                        m_danaPort =
                            Integer.parseInt(info.substring("Port=".length()));
                    } else if (info.equals("SSL")) {
                        m_DanaProtocol = "https";
                    } else if (info.startsWith("DSID=")) {
                        // The "DSID=" prefix is kept so buildDanaInfo can append the token
                        // unchanged.
                        m_dsid = info;
                    } else if (!info.startsWith("CT=") &&
                        !info.startsWith("SSO=") && !info.startsWith("ST=")) {
                        Logger.log("src/ZaldatixURL.java", 168, 4,
                            "Invalid dana field: " + infos);
                    }
                }

            }

        }

        String jarProtocol = "jar:";
        if (url.indexOf(jarProtocol) == 0) {
            url = url.substring(jarProtocol.length());
            m_jarUrl = true;
        }

        url = Util.mergeDotsAndSlashes(url);
        // If parsing fails, the exception is logged and the fields keep their earlier values.
        try {
            URL u = new URL(url);
            m_url = u;
            m_host = u.getHost();
            m_port = u.getPort();
            m_protocol = u.getProtocol();
            m_file = u.getFile();
            if (m_file.length() == 0) {
                m_file = "/";
            }
            // The reference is folded into m_file so that rebuilt URLs keep it.
            if (u.getRef() != null) {
                m_file = m_file + "#" + u.getRef();
            }

        } catch (Exception e) {
            Logger.log("src/ZaldatixURL.java", 193, e);
        }

    }

    /**
     * Produces ",DSID=…,DanaInfo=host,Port=p,SSL,CT=…+" in that order, leaving out fields that do
     * not apply. The result always ends in '+', which is where initFromString stops reading
     * fields.
     */
    private String buildDanaInfo(String danaHost, int port, String protocol) {

        String danaInfo = "";

        // A parsed or set DSID wins; otherwise one from Util is added only when
        // Util.needToAddDSIDToURL() says so and it is non-null.
        if (m_dsid != null) {
            danaInfo += "," + m_dsid;
        } else {
            if (Util.needToAddDSIDToURL()) {
                String dsid = Util.getZaldatixDSID(false);
                if (dsid != null) {
                    danaInfo += "," + dsid;
                }
            }
        }

        danaInfo = danaInfo + ",DanaInfo=" + danaHost;
        if (port > 0) {
            danaInfo = danaInfo + ",Port=" + port;
        }
        if (protocol.equals("https")) {
            danaInfo += ",SSL";
        }

        // CT=java is used when the last path segment (cut at '!' for jars, '?' otherwise) occurs
        // in zaldatix-archive at an index above 0. Any exception, such as a missing applet or
        // parameter, gives CT=txt.
        try {
            String s = Util.getFirstApplet().getParameter("zaldatix-archive");
            String baseUrl = m_url.toString();
            int end;
            if (m_jarUrl) {
                end = baseUrl.indexOf("!");
            } else {
                end = baseUrl.indexOf("?");
            }
            if (end == -1) {
                end = baseUrl.length();
            }
            String filepart = baseUrl.substring(0, end);
            int lastslash = filepart.lastIndexOf("/");
            filepart = filepart.substring(lastslash + 1);
            if (filepart.length() > 0 && s.indexOf(filepart) > 0) {
                danaInfo = danaInfo + ",CT=java+";
            } else {
                danaInfo = danaInfo + ",CT=txt+";
            }
        } catch (Exception e) {
            danaInfo = danaInfo + ",CT=txt+";
        }

        return danaInfo;

    }

    /**
     * Appended as is after a comma, just as a parsed value that includes its "DSID=" prefix is.
     */
    void setDSID(String dsid) {
        m_dsid = dsid;
    }

    /**
     * Shows the getBasicUrl form, plus the constructor's URL when there is one; any failure yields
     * "Error URL".
     */
    public String toString() {
        try {
            URL url = getBasicUrl();
            String urlStr = "Original: " + url.toString();
            if (m_original != null) {
                urlStr = urlStr + " m_url: " + m_original.toString();
            }
            return urlStr;
        } catch (Exception e) {
            return "Error URL";
        }

    }

    private String unescape(String str) {

        String safeStr = str.toLowerCase();
        int start = safeStr.indexOf("%2cdanainfo%3d");
        if (start <= 0) {
            return str;
        }

        int end = safeStr.indexOf("%2b", start);
        if (end < 0) {
            return str;
        }

        end += "%2b".length();

        int index = start;
        int escapeStart;
        String newStr = str.substring(0, start);
        for (; index < end; index = escapeStart + 3) {
            escapeStart = str.indexOf('%', index);
            // An escape cut short by the end of the span is copied literally, and so is one with
            // bad hex digits (see the catch below).
            if (escapeStart < 0 || end - escapeStart < 3) {
                newStr = newStr + str.substring(index, end);
                break;
            }

            newStr = newStr + str.substring(index, escapeStart);

            try {
                int ch =
                    Integer.parseInt(str.substring(escapeStart + 1,
                        escapeStart + 3), 16);
                newStr = newStr + String.valueOf((char)ch);
            } catch (NumberFormatException ex) {

                if (Logger.isLogging()) {
                    Logger.log("src/ZaldatixURL.java", 89, 2,
                        "Number format exception while unescaping [" + str +
                        "] " + "(escape sequence " + "\"" +
                        str.substring(escapeStart, escapeStart + 3) +
                        "\"" + " at index " + escapeStart + ")");
                }
                newStr = newStr +
                    str.substring(escapeStart, escapeStart + 3);

            }

        }

        if (end < str.length()) {
            newStr = newStr + str.substring(end);
        }

        return newStr;
    }

    private String m_protocol;
    private String m_host;
    private int m_port;

    /**
     * "https" when the SSL field was present, otherwise "http".
     */
    private String m_DanaProtocol;
    private String m_dsid;
    private String m_danaInfo;
    /**
     * -1 when there was no Port field, which java.net.URL treats as the protocol's default port.
     */
    private int m_danaPort;
    /**
     * Path plus query and reference for parsed URLs, or the whole string for other protocols.
     */
    private String m_file;
    private URL m_url;
    /**
     * Set only by the URL constructor; this is the fallback result when rebuilding fails.
     */
    private URL m_original;
    private boolean m_jarUrl;

}
