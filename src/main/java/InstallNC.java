import com.zaldatix.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Finishes the client install that SecureNCLauncher.IsFreshInstall checks for: the service program
 * that the archive keeps in network_connect/installer is put into network_connect, executable,
 * when it is not there yet.
 */
public class InstallNC
{
    public static void main_run()
    {
        File dir = new File(System.getProperty("user.home") + Logger.USER_DIR + "network_connect");
        File ncsvc = new File(dir, "ncsvc");
        if (ncsvc.exists())
            return;
        try
        {
            Files.copy(new File(dir, "installer/ncsvc").toPath(), ncsvc.toPath());
            ncsvc.setExecutable(true);
        }
        catch (IOException e)
        {
            Logger.log("InstallNC.java", 0, e);
        }
    }
}
