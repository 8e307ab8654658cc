import java.applet.Applet;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import com.zaldatix.ConnectedSocket;
import com.zaldatix.MsgBox;
import com.zaldatix.Util;

/**
 * The library's example: an applet that hands itself to the library, opens a socket through the
 * gateway to the host and port that its parameters name, sends a line and shows the reply.
 * examples/echo.html starts it; the README gives the commands.
 */
public class EchoApplet extends Applet implements Runnable {

	public void start() {
		Util.addApplet(this);
		new Thread(this).start();
	}

	public void run() {
		String reply;
		try {
			ConnectedSocket socket = new ConnectedSocket(getParameter("host"), Integer.parseInt(getParameter("port")));
			socket.getOutputStream().write("Hello through the gateway\n".getBytes("UTF-8"));
			reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
			socket.close();
		}
		catch (Exception e) {
			reply = "failed: " + e.getMessage();
		}
		MsgBox.popup("The echo server answered:\n" + reply);
	}
}
