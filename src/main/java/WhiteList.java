import com.zaldatix.Logger;
import com.zaldatix.Util;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Decides whether software may be launched from the applet's code base host. The checks run in
 * this order: a non-HTTPS origin is refused outright, then the admin list is consulted (and can
 * shut out every other source), then the user list, and finally the user is prompted.
 */
public class WhiteList
{
    private static final String MAC_LINUX_ADMIN_WHITELIST   = "/usr/local/juniper/whitelist.txt";
    private static final String WINDOWS_ADMIN_WHITELIST     = "C:\\Program Files\\Juniper Networks\\Whitelist.txt";
    private static final String WINDOWS_64_ADMIN_WHITELIST  = "C:\\Program Files (x86)\\Juniper Networks\\Whitelist.txt";
    private static final String MAC_USER_WHITELIST_DIR      = "/Library/Application Support/Juniper Networks/";
    private static final String LINUX_USER_WHITELIST_DIR    = "/.juniper_networks/";
    private static final String WINDOWS_USER_WHITELIST_DIR  = "\\Application Data\\Juniper Networks\\";
    private static final String MAC_LINUX_USER_WHITELIST_FILE    = "whitelist.txt";
    private static final String WINDOWS_USER_WHITELIST_FILE    = "Whitelist.txt";

    private static final String ORIGIN_SITE_PREFIX = "https://";

    /**
     * Return the user whitelist directory on this system.
     *
     * @return the user whitelist directory on this system.
     */
    private static String getUserWhitelistDir()
    {
        String userDir = null;
        if (Util.isWin32())
            userDir = System.getProperty("user.home") + WINDOWS_USER_WHITELIST_DIR;
        else if (Util.isMacOSX())
            userDir = System.getProperty("user.home") + MAC_USER_WHITELIST_DIR;
        else
            userDir = System.getProperty("user.home") + LINUX_USER_WHITELIST_DIR;

        return userDir;
    }
    
    /**
     * Return the use whitelist filename on this system.
     *
     * @return the use whitelist filename on this system.
     */
    private static String getUserWhitelistFile()
    {
        String userWhitelist = WhiteList.getUserWhitelistDir();

        if (Util.isWin32())
            userWhitelist += WINDOWS_USER_WHITELIST_FILE;
        else
            userWhitelist += MAC_LINUX_USER_WHITELIST_FILE;

        return userWhitelist;
    }


    /**
     * Verify that this origin site is trusted.  Each OS resident software may have its 
     * own software installed.  This function is meant to verify that each software may be 
     * launched. 
     *
     * This function checks if this software may be launched and returns boolean corresponding 
     * to this condition. The function first checks the admin whitelist if the admin enables 
     * "AllowAdminListOnly" then all other whitelist are ignored. The function checks the 
     * admin and the user whitelist to be launched. Finally it prompts the user if the software 
     * may be launched.
     *
     * @param applet the calling applet used to get codebase for display the prompt GUI.
     * @param prodName the product name used by the calling applet.
     * @param softwareName the name of the software being checked.
     * @return true if this software may be launched.
     */
    public static boolean checkWhiteLists(java.applet.Applet applet, String prodName, String softwareName)
    {
        String origin_site = applet.getCodeBase().getProtocol() + "://" + applet.getCodeBase().getHost();

        // Refuse origin sites that are not HTTPS and tell the user.
        if(origin_site.startsWith(WhiteList.ORIGIN_SITE_PREFIX) == false)
        {
            // The true flag builds the single-button denial dialog. Its return value is ignored
            // and the launch is refused.
            WhiteListGUI gui = new WhiteListGUI(applet, prodName, softwareName, origin_site, true);
            gui.showDialog();
            return false;
        }

        // Strip out HTTPS prefix from origin site.
        origin_site = origin_site.substring(WhiteList.ORIGIN_SITE_PREFIX.length());
        
        // Check if AllowAdminListOnly is turned ON.
        // If so, we only consult the admin-configured origin site whitelist.
        String whitelist = null;

        if (Util.isWin32())
        {
            // When ProgramFiles(x86) is set, the admin list is read from the (x86) program-files
            // path instead.
            if ((System.getenv("ProgramFiles(x86)")) != null)
                whitelist = WINDOWS_64_ADMIN_WHITELIST;
            else
                whitelist = WINDOWS_ADMIN_WHITELIST;
        }
        else
            whitelist = MAC_LINUX_ADMIN_WHITELIST;

        // Lockdown mode: when the admin list's first line is the keyword, only that list is
        // consulted and the user is never prompted.
        if (WhiteList.isAllowAdminListOnlyEnabled(whitelist) == true)
        {
            if (WhiteList.checkWhitelist(whitelist, origin_site) == false)
            {
                WhiteListGUI gui = new WhiteListGUI(applet, prodName, softwareName, origin_site, true);
                gui.showDialog();
                return false;
            }
            else
                return true;
        }

        // Check the admin whitelist.
        if (WhiteList.checkWhitelist(whitelist, origin_site))
            return true;

        // Check the user whitelist.
        whitelist = WhiteList.getUserWhitelistFile();
        // The user list lives under user.home and is the only file this class writes.
        if (WhiteList.checkWhitelist(whitelist, origin_site))
            return true;

        // Prompt the user on if the origin_site should be allowed to run.
        return WhiteList.promptUser(applet, prodName, softwareName, origin_site);
    }
    
    /**
     * Check if admin wants to only use the admin whitelist.
     *
     * This function returns a boolean indicating whether or not only the admin
     * whitelist should be used.
     *
     * @return boolean if only the admin whitelist should be used.
     */
    private static boolean isAllowAdminListOnlyEnabled(String adminWhitelistFile)
    {
        // Any read failure, including a missing file, leaves lockdown off.
        boolean allowAdminListOnly = false;

        try
        {
            BufferedReader in = new BufferedReader(new FileReader(adminWhitelistFile));
            String str = in.readLine();
            // Only the first line counts. It is matched ignoring case but is not trimmed, unlike
            // the entries in checkWhitelist.
            if (str != null && str.equalsIgnoreCase("AllowAdminListOnly") == true)
                allowAdminListOnly = true;
            in.close();
        }
        catch (FileNotFoundException e)
        {
            DSLog(2, "Admin whitelist does not exist:" + adminWhitelistFile);
        }
        catch (IOException e)
        {
            DSLog(4, "Error reading from admin whitelist:" + adminWhitelistFile);
        }

        return allowAdminListOnly;
    }

    /**
     * Prompt the user on if this software should be allowed to launch 
     * from this origin site.
     * 
     * This function prompts the user on if the software should be allowed to launch.
     * If the user accepts allow always this function will add the origin site to the 
     * user whitelist. 
     *
     * @param applet used as calling context when creating the GUI.
     * @param prodName the name of the product.
     * @param softwareName the name of the software.
     * @param origin_site the Origin Site used when update information from.
     * @return true if the user approves the software to be launched.
     */
    private static boolean promptUser(java.applet.Applet applet, String prodName, String softwareName, String origin_site)
    {
        WhiteListGUI gui = new WhiteListGUI(applet, prodName, softwareName, origin_site, false);

        // Blocks until a button is pressed: 0 for allow always, 1 for allow once, 2 for deny. An
        // interrupted wait returns -1, which is treated as deny below.
        int retVal = gui.showDialog();

        // 1 = allow once, 0 = allow always
        if (retVal != 1 && retVal != 0)
        {
            DSLog(4, "User chose NOT to launch the software.");
            return false;
        }

        // Only allow always is persisted; allow once leaves no trace for the next launch.
        if (retVal == 0)
        {
            WhiteList.addToWhitelist(origin_site);
        }

        return true;
    }
   
    /**
     * Add the origin site to the whitelist or log if there is exception.
     *
     * @param origin_site the origin site to add.
     */
    private static void addToWhitelist(String origin_site)
    {
        // The user directory may not exist before the first allow always. If it cannot be created,
        // the FileWriter below throws and the error is only logged.
        File dir = new File(WhiteList.getUserWhitelistDir());

        try
        {
            if (dir.exists() == false)
                dir.mkdirs();

            String userWhitelist = WhiteList.getUserWhitelistFile();
            // Opened in append mode with one host per line. A repeated host is appended again,
            // which is harmless because the lookup stops at its first match.
            BufferedWriter out = new BufferedWriter(new FileWriter(userWhitelist, true));

            out.write(origin_site);
            out.newLine();
            out.close();
        }
        catch (IOException e)
        {
            DSLog(4, "Error adding origin site: " + origin_site + " to user whitelist");
        }
    }

    /**
     * Should the whitelist check succeed or fail.
     *
     * This function checks the whitelist and return true or false if 
     * the origin_site is an allowed site to run from.
     *
     * @param whitelist to be checked.
     * @param origin_site used as the key when searching the white list.
     * @return true if the origin_site is in the whitelist otherwise return false.
     */
    private static boolean checkWhitelist(String whitelist, String origin_site)
    {
        boolean found = false;
        try
        {
            BufferedReader in = new BufferedReader(new FileReader(whitelist));
            String str = null;

            while ((str = in.readLine()) != null)
            {
                // Each line is trimmed and compared ignoring case, so " Example.COM " matches
                // "example.com". Blank lines never match a non-empty host.
                if (str.trim().equalsIgnoreCase(origin_site) == true)
                {
                    found = true;
                    break;
                }
            }
            in.close();
        }
        catch (FileNotFoundException e)
        {
            DSLog(2, "whitelist: " + whitelist + " does not exist");
        }
        catch (IOException e)
        {
            DSLog(4, "Error reading from whitelist: " + whitelist);
        }

        // A missing or unreadable list yields false, so the caller falls through to its next
        // check.
        return found;
    }
    
    /**
     * Write a message to the debug log channel.
     *
     * @param level is the message severity level (see Logger.java).
     * @param msg is the message to be logged.
     */
    public static void DSLog(int level, String msg)
    {
        // Level 4 messages are written even when logging is switched off; other levels only when
        // it is on.
        if (Logger.isLogging() == true || level == 4)
            Logger.log("WhiteList.java", 0, level, msg);
    }
}
