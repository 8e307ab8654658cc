import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Stand-in for the VPN client that the launcher starts (a VPN client drives a network device, so
 * it is not rebuilt). It records its arguments and the names of the parameters it read on standard
 * input in NC.log beside its NC.jar, then stays running until it is killed.
 */
public class NC {

    public static void main(String[] args) throws Exception {
        File dir = new File(NC.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "ISO-8859-1"));
        StringBuilder names = new StringBuilder();
        for (String name = in.readLine(); name != null && in.readLine() != null; name = in.readLine())
            names.append(name).append(' ');
        PrintWriter log = new PrintWriter(new FileWriter(new File(dir, "NC.log")));
        log.println("args: " + String.join(" ", args));
        log.println("params: " + names.toString().trim());
        log.close();
        while (true)
            Thread.sleep(60000);
    }
}
