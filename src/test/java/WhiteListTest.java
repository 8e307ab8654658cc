/*
 * Tests WhiteList.checkWhiteLists against an admin list at a fixed system path and a per-user list
 * under a temporary home, plus the output of WhiteList.DSLog. check builds a bare applet with the
 * given code base and locale and runs the check on a single worker thread, so the test thread
 * stays free to press dialog buttons and then reads the verdict from the Future. setUp keeps the
 * admin list's bytes and tearDown writes them back, or deletes the file when there was none, so
 * the system file is left as found.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.zaldatix.Logger;

import plugin.AppletHost;
import plugin.Dialogs;

/** The origin check, localized dialog strings and log lines in the configured file. */
public class WhiteListTest {

    private final File adminList = new File("/usr/local/juniper/whitelist.txt");
    private byte[] savedAdminList;
    private String savedHome;
    private File home;
    private File userList;
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        savedAdminList = adminList.exists() ? Files.readAllBytes(adminList.toPath()) : null;
        savedHome = System.getProperty("user.home");
        home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        userList = new File(home, Logger.USER_DIR + "whitelist.txt");
    }

    @After
    public void tearDown() throws Exception {
        if (savedAdminList != null)
            Files.write(adminList.toPath(), savedAdminList);
        else
            adminList.delete();
        System.setProperty("user.home", savedHome);
        pool.shutdownNow();
    }

    private Future<Boolean> check(String codeBase, Locale locale) throws Exception {
        final Applet applet = new Applet();
        // The AppletHost is built only for its effect on the applet; the reference is dropped.
        new AppletHost(applet, new URL(codeBase), new URL(codeBase), Collections.<String, String>emptyMap(), null);
        applet.setLocale(locale);
        // The check can block on a dialog, so it runs on the pool thread while the caller presses
        // the buttons.
        return pool.submit(new Callable<Boolean>() {
            public Boolean call() {
                return WhiteList.checkWhiteLists(applet, "Launcher", "ncLinuxApp.jar");
            }
        });
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    @Test(timeout = 30000)
    public void refusesPlainHttpWithTheOneButtonDialog() throws Exception {
        Future<Boolean> allowed = check("http://gw.example/", Locale.ENGLISH);
        // An http code base is refused with a one-button OK dialog even though no list exists.
        assertTrue(Dialogs.press("OK").contains("You are not allowed to launch software downloaded from"));
        assertFalse(allowed.get());
    }

    @Test(timeout = 30000)
    public void lockdownConsultsOnlyTheAdminList() throws Exception {
        // AllowAdminListOnly as the admin list's first line makes the user list ignored:
        // other.example is listed for the user but still gets the refusal dialog.
        write(adminList, "AllowAdminListOnly\ngw.example\n");
        write(userList, "other.example\n");
        assertTrue(check("https://gw.example/", Locale.ENGLISH).get());
        Future<Boolean> allowed = check("https://other.example/", Locale.ENGLISH);
        Dialogs.press("OK");
        assertFalse(allowed.get());
    }

    @Test(timeout = 30000)
    public void listedHostsPassWithoutADialog() throws Exception {
        // Surrounding spaces and upper case in a list entry still match the lower-case host, and a
        // host found only in the user list also passes, with no dialog in either case.
        write(adminList, " GW.example \n");
        assertTrue(check("https://gw.example/", Locale.ENGLISH).get());
        write(userList, "user.example\n");
        assertTrue(check("https://user.example/", Locale.ENGLISH).get());
    }

    @Test(timeout = 60000)
    public void promptAllowsAlwaysOnceOrDenies() throws Exception {
        // Allow Once passes without writing the user list, Deny fails, and Allow Always passes and
        // writes the host plus a newline; the fourth check then passes with no button pressed.
        Future<Boolean> allowed = check("https://new.example/", Locale.ENGLISH);
        Dialogs.press("Allow Once");
        assertTrue(allowed.get());
        assertFalse(userList.exists());

        allowed = check("https://new.example/", Locale.ENGLISH);
        Dialogs.press("Deny");
        assertFalse(allowed.get());

        allowed = check("https://new.example/", Locale.ENGLISH);
        Dialogs.press("Allow Always");
        assertTrue(allowed.get());
        assertEquals("new.example\n", new String(Files.readAllBytes(userList.toPath()), "UTF-8"));
        assertTrue(check("https://new.example/", Locale.ENGLISH).get());
    }

    @Test(timeout = 30000)
    public void promptSpeaksTheAppletsLocale() throws Exception {
        // Button labels and the title follow the applet's French locale, while the question line
        // stays in English.
        Future<Boolean> allowed = check("https://new.example/", Locale.FRANCE);
        String text = Dialogs.press("Autoriser une fois");
        assertTrue(text, text.startsWith("Contrôle de l'installation"));
        assertTrue(text, text.contains("Do you want to allow new.example"));
        assertTrue(allowed.get());
    }

    @Test
    public void logLinesLandInTheConfiguredFile() throws Exception {
        // The empty path with the name ncLinuxLauncher puts the log under Logger.USER_DIR in the
        // temporary home, where it is read back below.
        Logger.setConfigurationPath("", "ncLinuxLauncher");
        // At level 0 a level-2 line is dropped and a level-4 line kept; at level 5 a level-2 line
        // passes. The old level is restored and flush called before the file is read.
        int before = Logger.setConfigurationLevel(0);
        WhiteList.DSLog(2, "quiet line");
        WhiteList.DSLog(4, "error line");
        Logger.setConfigurationLevel(5);
        WhiteList.DSLog(2, "info line");
        Logger.setConfigurationLevel(before);
        Logger.flush();
        String log = new String(Files.readAllBytes(new File(home, Logger.USER_DIR + "ncLinuxLauncher.log").toPath()), "UTF-8");
        assertFalse(log.contains("quiet line"));
        assertTrue(log.contains("WhiteList.java:0 [4] error line"));
        assertTrue(log.contains("info line"));
    }
}
