/*
 * Drives SecureNCLauncher end to end through AppletHost against TestGateway, with user.home
 * pointed at a fresh temporary folder for each test so the installed client, its archive and its
 * logs start out absent. Hosts come from open or page, which record them for tearDown. show
 * answers the origin prompt, and launch also answers the 32-bit library warning on a fresh install
 * and waits for the completion text. Client processes are recognised by the temporary home in
 * their command line, so killClients stops only clients installed under this test's folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldatix.Logger;
import gateway.TestGateway;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import plugin.AppletHost;
import plugin.Dialogs;

/**
 * The launcher against the gateway stand-in, in a new per-user folder each time: the origin prompt
 * and the other dialogs are pressed as a user would.
 */
public class SecureNCLauncherTest {

    /**
     * One launcher kept only for its localized strings; the static block runs
     * InitializeLocalizedStrings before any test reads kLoggedoutTitleStr, kLongAppNameStr or
     * kcompleteStr.
     */
    private static final SecureNCLauncher STRINGS = new SecureNCLauncher();
    static {
        STRINGS.InitializeLocalizedStrings();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Every host opened by open or page, closed in tearDown; a test that closes one itself removes
     * it first so it is not closed twice.
     */
    private final List<AppletHost> hosts = new ArrayList<AppletHost>();
    private String savedHome;
    private String home;
    private File nc;

    @Before
    public void setUp() throws Exception {
        // The old home is saved so tearDown can put it back, and it is replaced before any host
        // opens so every per-user file lands under the temporary root.
        savedHome = System.getProperty("user.home");
        home = tmp.getRoot().getPath();
        System.setProperty("user.home", home);
        nc = new File(home, Logger.USER_DIR + "network_connect");
        TestGateway.get();
    }

    @After
    public void tearDown() {
        for (AppletHost host : hosts)
            host.close();
        // Clients are killed after the hosts close and before home is restored, because
        // killClients matches processes by the temporary home path.
        killClients();
        System.setProperty("user.home", savedHome);
    }

    @Test
    public void launchInstallsAndStartsTheClientThenReusesTheArchive() throws Exception {
        // Level 1 is set here and later compared with what setConfigurationLevel returns once the
        // host is closed, which shows closing the launcher put the level back.
        int level = Logger.setConfigurationLevel(1);
        AppletHost host = open("/");
        launch(host, true);
        assertTrue(new File(nc, "ncsvc").canExecute());
        File log = new File(nc, "NC.log");
        // The client writes its log on its own schedule, so the test polls until the params line
        // appears before matching the whole text.
        waitFor(() -> read(log).contains("params:"));
        // The client must receive -h localhost first and -x last, and report the four parameter
        // names in exactly this order.
        assertTrue(read(log), read(log).matches(
                "(?s)args: -h localhost( .*)? -x\nparams: zaldatix-dsid cookie ivehost cert_md5\n"));
        assertTrue(read(new File(home, Logger.USER_DIR + "ncLinuxLauncher.log")).contains("extractParameter"));
        // Closed here rather than in tearDown so the log-level restore can be checked at once.
        hosts.remove(host);
        host.close();
        assertEquals("destroy restores the log level", 1, Logger.setConfigurationLevel(level));

        // The running client is killed first, or the next launch would be refused as already
        // configured.
        killClients();
        // The kept archive is stamped with a fixed time; finding the same time after a launch with
        // fresh=false shows the archive was reused, not rewritten.
        File archive = new File(home, Logger.USER_DIR + "ncLinuxApp.jar");
        archive.setLastModified(1000000000000L);
        launch(open("/"), false);
        assertEquals("downloaded again", 1000000000000L, archive.lastModified());
    }

    @Test
    public void launchWhileTheClientRunsIsRefused() throws Exception {
        launch(open("/"), true);
        // A second launcher finds the first client running and shows only an OK dialog saying it
        // is already configured.
        show(open("/"));
        assertTrue(Dialogs.press("OK").contains("already configured"));
    }

    @Test
    public void uninstallStopsAndRemovesTheClientAndTheKeptArchiveInstallsAgain() throws Exception {
        launch(open("/"), true);
        show(open("/uninstall"));
        waitFor(() -> !nc.exists());
        assertFalse(clientRuns());
        // After uninstall the next launch is fresh again, so the Yes warning is expected once
        // more.
        launch(open("/"), true);
        waitFor(() -> read(new File(nc, "NC.log")).contains("params:"));
    }

    @Test
    public void proxyForTheGatewayGoesToTheClient() throws Exception {
        AppletHost host = open("/");
        // The previous selector is kept both to restore in finally, so later tests go direct, and
        // to answer every URI except the gateway root.
        final ProxySelector direct = ProxySelector.getDefault();
        // Only the gateway's root, which getProxyInfo asks about, has a proxy: the download goes direct.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return uri.getPath().equals("/") ? List.of(new Proxy(Proxy.Type.HTTP,
                        InetSocketAddress.createUnresolved("proxy.test", 3128))) : direct.select(uri);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            launch(host, true);
        } finally {
            ProxySelector.setDefault(direct);
        }
        File log = new File(nc, "NC.log");
        // The client must be started with the proxy host after -y and its port after -z.
        waitFor(() -> read(log).contains("-y proxy.test -z 3128 "));
    }

    @Test
    public void wrongSessionShowsTheLoggedOutDialog() throws Exception {
        // With the cookie DSID=wrong the launcher shows the logged-out dialog instead of
        // installing, its title having ^0 replaced by the long app name.
        show(page("DSID=wrong"));
        String dialog = Dialogs.press("OK");
        assertTrue(dialog, dialog.contains(STRINGS.kLoggedoutTitleStr.replace("^0", STRINGS.kLongAppNameStr))
                && dialog.contains("logged out"));
        // No archive is downloaded for a rejected session.
        assertFalse(new File(home, Logger.USER_DIR + "ncLinuxApp.jar").exists());
    }

    @Test
    public void launchFromAPageWithoutTheLoggingParameters() throws Exception {
        launch(page(null), true);
    }

    /** The launch page's applet without its logging parameters, with the given cookie (null: the page's own). */
    private AppletHost page(String cookie) throws Exception {
        // The real page is opened only to copy its parameters, bases and cookie; the new host runs
        // a fresh SecureNCLauncher with just these six names, so any other page parameter is
        // absent.
        AppletHost page = AppletHost.open(new URL("https://localhost/"));
        Map<String, String> params = new HashMap<String, String>();
        for (String name : new String[] { "ivehost", "zaldatix-dsid", "cert_md5", "log_level", "width", "height" })
            params.put(name, page.getParameter(name));
        AppletHost host = new AppletHost(new SecureNCLauncher(), page.getDocumentBase(), page.getCodeBase(),
                params, (cookie == null) ? page.getCookie() : cookie);
        hosts.add(host);
        return host;
    }

    private AppletHost open(String path) throws Exception {
        AppletHost host = AppletHost.open(new URL("https://localhost" + path));
        hosts.add(host);
        return host;
    }

    private static void show(AppletHost host) throws Exception {
        host.show();
        // Each show answers the origin prompt with Allow Once, which keeps the user whitelist
        // unwritten between tests.
        Dialogs.press("Allow Once");
    }

    /** Shows the launcher, answers the fresh-install warning when it is expected, waits for the end. */
    private static void launch(AppletHost host, boolean fresh) throws Exception {
        show(host);
        if (fresh)
            assertTrue(Dialogs.press("Yes").contains("32 bit libraries"));
        waitFor(() -> Dialogs.text(host.getFrame()).contains(STRINGS.kcompleteStr));
    }

    private boolean clientRuns() {
        // A process counts as a client of this test only if its command line contains the
        // temporary home.
        return ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine().orElse("").contains(home));
    }

    private void killClients() {
        ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(home))
                .forEach(p -> {
                    p.destroyForcibly();
                    // Waits for each process to exit so the next launch or folder check does not
                    // race a dying client.
                    p.onExit().join();
                });
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 300 tries, about 30 seconds, then asserts once more so a
        // timeout fails the test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (IOException e) {
            // A missing file reads as empty, so waitFor keeps polling until the file appears.
            return "";
        }
    }
}
