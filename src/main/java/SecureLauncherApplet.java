import com.zaldatix.Logger;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Label;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

/**
 * The base of the launcher applets. start() runs the launch off the event thread: strings and log,
 * the uninstall action, the origin check, a client that already runs, then the version check of
 * the client archive in the code base folder (downloaded with the page's cookie into appSupportDir
 * unless a copy of the same length is there), its unpacking, and the subclass's RunTargetApp.
 */
public abstract class SecureLauncherApplet extends Applet
{
    protected String sClassName;
    protected String sCheckEntryName;
    protected String sJarFilePath;
    protected String sJarFileName;
    protected String[] mHiddenParamNames;
    protected String[] mMoreHiddenParamNames = null;
    protected String[] mMoreHiddenParamValues = null;
    protected String m_icon_name;
    protected int m_log_Level = 0;
    protected String appSupportDir;
    protected String sWhereIsJava;

    // Network error phases: 1 connect, 2 read, 3 write.
    protected final int kPhaseCodes = 3;

    protected String kLongAppNameStr, kShortAppNameStr, kErrorTitleStr, kLoadingStr, kPreparingStr,
        kabortedStr, kHTML_errorStr, kLaunchingStr, kfailedStr, kcheckingStr, kUpgradingStr,
        kLoggedoutTitleStr, kLoggedoutWarningStr, kLoginPageErrorStr, kErrorDupStr, kErrorNCJavaStr,
        kErrorNC32BitLibWarnStr, kErrorNC32BitLibWarnConfirmStr, kcompleteStr;
    protected String[] knetwork_errorStr;

    private Label mStatusLabel;

    protected abstract String[] GetHTMLParams();
    public abstract String getProductName();
    protected abstract long GetFactoryTargetAppSize();
    protected abstract boolean AuthorizeUser();
    protected abstract void InitializeLocalizedStrings();
    protected abstract String isTargetAppRunning();
    protected abstract boolean BringAppForward();
    protected abstract void doUninstall();
    protected abstract String[] getProxyInfo(String host, String username);
    protected abstract boolean RunTargetApp();

    @Override
    public void init()
    {
        setLayout(new BorderLayout());
        mStatusLabel = new Label("", Label.CENTER);
        add(mStatusLabel, BorderLayout.CENTER);
        sWhereIsJava = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        appSupportDir = System.getProperty("user.home") + Logger.USER_DIR;
    }

    @Override
    public void start()
    {
        new Thread("SecureLauncherApplet")
        {
            public void run()
            {
                launch();
            }
        }.start();
    }

    @Override
    public void destroy()
    {
        Logger.flush();
        super.destroy();
    }

    protected void InitializeLog()
    {
        try
        {
            String level = getParameter("log_level");
            if (level != null)
                m_log_Level = Integer.parseInt(level.trim());
        }
        catch (NumberFormatException e)
        {
            LOGError("Bad log_level parameter: " + getParameter("log_level"));
        }
    }

    private void launch()
    {
        InitializeLocalizedStrings();
        InitializeLog();
        LOGInfo(getProductName() + " launcher started from " + getCodeBase());

        if ("uninstall".equals(getParameter("action")))
        {
            doUninstall();
            return;
        }

        if (!AuthorizeUser() || !WhiteList.checkWhiteLists(this, getProductName(), sJarFileName))
            UpdateStatus(kabortedStr);
        else if (isTargetAppRunning() != null && !BringAppForward())
        {
            UpdateStatus(kErrorDupStr);
            showMessage(kErrorTitleStr, kErrorDupStr, JOptionPane.ERROR_MESSAGE);
        }
        else if (installTargetApp())
            RunTargetApp();
        onFinishedLoading();
    }

    /**
     * Brings the archive up to date in appSupportDir and unpacks it there.
     */
    private boolean installTargetApp()
    {
        UpdateStatus(kcheckingStr);
        File local = new File(appSupportDir, sJarFileName);
        int phase = 1;
        try
        {
            URL url = new URL(getCodeBase(), sJarFileName);
            HttpURLConnection c = request(url, "HEAD");
            if (c == null)
                return false;
            long length = c.getContentLengthLong();
            c.disconnect();

            if (!local.exists() || local.length() != length)
            {
                String status = local.exists() ? kUpgradingStr : kLoadingStr;
                UpdateStatus(status);
                c = request(url, "GET");
                if (c == null)
                    return false;
                long total = (length > 0) ? length : GetFactoryTargetAppSize();
                long done = 0, shown = 0;
                byte[] buf = new byte[8192];
                local.getParentFile().mkdirs();
                InputStream in = c.getInputStream();
                OutputStream out = null;
                try
                {
                    phase = 3;
                    out = new FileOutputStream(local);
                    while (true)
                    {
                        phase = 2;
                        int n = in.read(buf);
                        if (n < 0)
                            break;
                        phase = 3;
                        out.write(buf, 0, n);
                        done += n;
                        long percent = Math.min(100, done * 100 / total);
                        if (percent != shown)
                            UpdateStatus(status + " " + (shown = percent) + "%");
                    }
                }
                finally
                {
                    in.close();
                    if (out != null)
                        out.close();
                }
                LOGInfo("Downloaded " + done + " bytes from " + url);
            }
            else
                LOGInfo("Kept " + local + ", same length as " + url);
        }
        catch (IOException e)
        {
            LOGException("Network error #" + phase, e);
            UpdateStatus(knetwork_errorStr[phase - 1]);
            showMessage(kErrorTitleStr, knetwork_errorStr[phase - 1], JOptionPane.ERROR_MESSAGE);
            return false;
        }

        try
        {
            if (unpack(local))
                return true;
            LOGError(local + " has no entry ending in " + sCheckEntryName);
        }
        catch (IOException e)
        {
            LOGException("Could not unpack " + local, e);
        }
        UpdateStatus(kfailedStr);
        return false;
    }

    /**
     * Sends the request with the page's cookie. Answers the connection on 200; a refused session
     * (401 or a redirect to the sign-in page) shows the logged-out dialog and answers null.
     */
    private HttpURLConnection request(URL url, String method) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        String cookie = getCookie();
        if (cookie != null)
            c.setRequestProperty("Cookie", cookie);
        int code = c.getResponseCode();
        if (code == HttpURLConnection.HTTP_OK)
            return c;
        c.disconnect();
        LOGError(method + " " + url + " answered " + code);
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED || (code >= 300 && code < 400))
        {
            UpdateStatus(kLoggedoutWarningStr);
            showMessage(kLoggedoutTitleStr, kLoggedoutWarningStr, JOptionPane.WARNING_MESSAGE);
        }
        else
            UpdateStatus(kfailedStr);
        return null;
    }

    private String getCookie()
    {
        try
        {
            JSObject doc = (JSObject) JSObject.getWindow(this).getMember("document");
            return (String) doc.getMember("cookie");
        }
        catch (Exception e)
        {
            LOGException("Could not read the page's cookie", e);
        }
        return null;
    }

    /**
     * Unpacks the archive into appSupportDir; false when no entry ends in sCheckEntryName.
     */
    private boolean unpack(File archive) throws IOException
    {
        UpdateStatus(kPreparingStr);
        JarFile jar = new JarFile(archive);
        try
        {
            boolean found = false;
            for (Enumeration e = jar.entries(); e.hasMoreElements() && !found; )
                found = ((JarEntry) e.nextElement()).getName().endsWith(sCheckEntryName);
            if (!found)
                return false;

            for (Enumeration e = jar.entries(); e.hasMoreElements(); )
            {
                JarEntry entry = (JarEntry) e.nextElement();
                File file = new File(appSupportDir, entry.getName());
                if (entry.isDirectory())
                {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                InputStream in = jar.getInputStream(entry);
                OutputStream out = new FileOutputStream(file);
                try
                {
                    in.transferTo(out);
                }
                finally
                {
                    out.close();
                    in.close();
                }
            }
            return true;
        }
        finally
        {
            jar.close();
        }
    }

    private void showMessage(String title, String msg, int type)
    {
        JOptionPane.showMessageDialog(this, msg, title.replace("^0", kLongAppNameStr), type);
    }

    protected void onFinishedLoading()
    {
        LOGInfo(getProductName() + " launcher finished.");
        Logger.flush();
    }

    protected void UpdateStatus(String s)
    {
        mStatusLabel.setText(s);
        showStatus(s);
        LOGInfo("Status: " + s);
    }

    /**
     * Starts the command; null when it cannot be started.
     */
    protected Process ExecuteCommandWithAuthorization(String[] args)
    {
        try
        {
            return new ProcessBuilder(args).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        }
        catch (IOException e)
        {
            LOGException("Could not start " + args[0], e);
        }
        return null;
    }

    protected void LOGInfo(String s)
    {
        if (Logger.isLogging())
            Logger.log("SecureLauncherApplet.java", 0, 2, s);
    }

    // Errors are written even when logging is off, as WhiteList.DSLog does with level 4.
    protected void LOGError(String s)
    {
        Logger.log("SecureLauncherApplet.java", 0, 4, s);
    }

    protected void LOGException(String s, Exception e)
    {
        if (s != null)
            LOGError(s);
        Logger.log("SecureLauncherApplet.java", 0, e);
    }
}
