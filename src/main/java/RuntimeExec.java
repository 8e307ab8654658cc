import com.zaldatix.Logger;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Runs a command and keeps what it printed on standard output. GetResult() is null when the
 * command printed nothing or could not run; the callers test for that.
 */
public class RuntimeExec
{
    private final String[] mCmd;
    private String mResult = null;

    public RuntimeExec(String[] cmdArray)
    {
        mCmd = cmdArray;
    }

    // The command line is split at white space, as Runtime.exec(String) does.
    public RuntimeExec(String cmd)
    {
        StringTokenizer st = new StringTokenizer(cmd);
        mCmd = new String[st.countTokens()];
        for (int i = 0; i < mCmd.length; i++)
            mCmd[i] = st.nextToken();
    }

    /**
     * Runs the command and reads its output until it ends.
     */
    public void Execute(boolean wait)
    {
        mResult = null;
        try
        {
            Process p = new ProcessBuilder(mCmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            p.getOutputStream().close();
            String out = new String(p.getInputStream().readAllBytes());
            p.waitFor();
            if (out.length() > 0)
                mResult = out;
        }
        catch (IOException e)
        {
            Logger.log("RuntimeExec.java", 0, 4, "Could not run " + String.join(" ", mCmd) + ": " + e);
        }
        catch (InterruptedException e)
        {
            Logger.log("RuntimeExec.java", 0, e);
        }
    }

    public String GetResult()
    {
        return mResult;
    }
}
