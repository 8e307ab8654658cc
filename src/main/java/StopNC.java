import com.zaldatix.Logger;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Stops the client and removes it: killNC ends the current user's processes whose command line
 * holds NC.jar, uninstallNC removes network_connect from the per-user folder.
 */
public class StopNC
{
    public void killNC()
    {
        String user = System.getProperty("user.name");
        for (Iterator<ProcessHandle> it = ProcessHandle.allProcesses().iterator(); it.hasNext(); )
        {
            ProcessHandle p = it.next();
            ProcessHandle.Info info = p.info();
            if (!user.equals(info.user().orElse(null)) || info.commandLine().orElse("").indexOf("NC.jar") == -1)
                continue;
            if (Logger.isLogging())
                Logger.log("StopNC.java", 0, 2, "Stopping " + p.pid() + ": " + info.commandLine().get());
            p.destroy();
            try
            {
                p.onExit().get(5, TimeUnit.SECONDS);
            }
            catch (Exception e)
            {
                p.destroyForcibly();
            }
        }
    }

    public void uninstallNC()
    {
        delete(new File(System.getProperty("user.home") + Logger.USER_DIR + "network_connect"));
    }

    private static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
            for (int i = 0; i < children.length; i++)
                delete(children[i]);
        if (file.exists() && !file.delete())
            Logger.log("StopNC.java", 0, 4, "Could not remove " + file);
    }
}
