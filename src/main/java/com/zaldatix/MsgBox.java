/*
 * Shows a modal AWT dialog with a multi-line message over a row of buttons and records which
 * command ended it. Callers add buttons with addChoice, then call ask or one of its wrappers. ask
 * builds the dialog on a hidden owner Frame and shows it from a new thread, because
 * setVisible(true) on a modal dialog blocks until the dialog is hidden. A button press, the Escape
 * key and a window close all end in actionPerformed, which stores the command and disposes the
 * windows. userInput then reads that command, and the static popup methods join the thread so the
 * command is ready when they return.
 */
package com.zaldatix;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class MsgBox implements Runnable, ActionListener, WindowListener,
    KeyListener {

    private ActionListener listener;
    private Dialog dialog;
    /**
     * Command reported when the window is closed or Escape is pressed; setCloseWindowCommand
     * replaces it.
     */
    private String closeWindowCommand = "CloseRequested";
    private String title;
    private Frame frame;
    /**
     * One panel per instance that addChoice fills; ask puts it in the dialog and packs around the
     * buttons present at that moment, so choices belong before ask.
     */
    private Panel buttonPanel = new Panel();
    /**
     * Stays null until ask runs; popup(int) relies on that to tell that askMessage showed nothing.
     */
    private Thread thread = null;
    /**
     * Null until the dialog ends.
     */
    private String selectedCommand;

    /**
     * Buttons and dispatchCloseRequest both land here. Hiding the modal dialog makes the blocked
     * setVisible(true) in run return, so the thread ends and any join in popup returns.
     */
    public void actionPerformed(ActionEvent event) {

        selectedCommand = event.getActionCommand();
        dialog.setVisible(false);
        dialog.dispose();
        frame.dispose();

    }

    public void addChoice(String text) {
        // The label doubles as the command, so addChoice("Yes") makes userInput return "Yes".
        addChoice(text, text);
    }

    public void addChoice(String text, String command) {

        Button button = new Button(text);
        button.setActionCommand(command);
        button.addActionListener(this);
        // Each button also listens for keys, so Escape works while a button has the focus.
        button.addKeyListener(this);
        buttonPanel.add(button);

    }

    private void addLines(String msg, Container pane) {

        // Zero insets override the 4-pixel default so the lines stack tightly, and REMAINDER puts
        // each label on its own row.
        GridBagConstraints gbc = createConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(0, 0, 0, 0);

        GridBagLayout gbl = (GridBagLayout)pane.getLayout();
        // Splits on '\n' into one Label per line, so "a\nb" gives labels "a" and "b". A trailing
        // newline adds no empty label, "a\n\nb" leaves an empty middle row, and an empty message
        // adds none; msg must be non-null.
        while (msg.length() > 0) {

            String line;
            int newline = msg.indexOf('\n');
            if (newline >= 0) {
                line = msg.substring(0, newline);
                msg = msg.substring(newline + 1);
            } else {
                line = msg;
                msg = "";
            }

            Label label = new Label(line);
            gbl.setConstraints(label, gbc);
            pane.add(label);

        }

    }

    /**
     * Returns at once, because the blocking show happens on the thread started below; a null title
     * leaves the dialog untitled.
     */
    public void ask(String msg) {

        if (frame == null) {
            frame = new Frame();
        }

        dialog = new Dialog(frame, true);
        dialog.addWindowListener(this);
        dialog.addKeyListener(this);

        dialog.setTitle(title);
        dialog.setLayout(new BorderLayout(5, 5));

        Panel messagePanel = createMessagePanel(msg);
        dialog.add("Center", messagePanel);

        dialog.add("South", buttonPanel);

        // The order matters: pack to the preferred size, raise that to at least 200x120, then
        // clamp to the screen and centre using the final size.
        dialog.pack();
        ensureMinimumSize(dialog, 200, 120);
        centerWindow(dialog);

        thread = new Thread(this);
        thread.start();

    }

    /**
     * Any code without a case, MsgOK included, returns without building a dialog, so thread stays
     * null and userInput stays null.
     */
    public void askMessage(int code) {

        String msg;

        switch (code) {
        case MsgReachLimit:
            msg = maxConnectionsMessage;
            break;
        case MsgTimeout:
            msg = sessionTimeoutMessage;
            break;
        case MsgCannotConnect:
            msg = cannotConnectMessage;
            break;
        case MsgPleaseDownloadJVM:
            msg = jvmRequiredMessage;
            break;
        default:
            return;
        }

        ask(msg);

    }

    public void askOkay(String msg) {
        addChoice("Okay");
        ask(msg);
    }

    public void askYesNo(String msg) {
        addChoice("Yes");
        addChoice("No");
        ask(msg);
    }

    /**
     * Clamps each dimension to the screen before centring. For example, on a 1024x768 screen a
     * 300x150 window lands at x=362, y=309.
     */
    private void centerWindow(Window window) {

        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        if (screenSize.width < window.getSize().width) {
            window.setSize(screenSize.width, window.getSize().height);
        }
        if (screenSize.height < window.getSize().height) {
            window.setSize(window.getSize().width, screenSize.height);
        }

        int x = (screenSize.width - window.getSize().width) / 2;
        int y = (screenSize.height - window.getSize().height) / 2;
        window.setLocation(x, y);

    }

    private Panel createMessagePanel(String msg) {

        Panel panel = new Panel();
        panel.setLayout(new GridBagLayout());
        addLines(msg, panel);
        return (panel);

    }

    /**
     * Raises each dimension on its own: 150x80 becomes 200x120, while 250x80 becomes 250x120.
     */
    private void ensureMinimumSize(Component component, int minWidth,
        int minHeight) {

        if (component.getSize().width < minWidth) {
            component.setSize(minWidth, component.getSize().height);
        }
        if (component.getSize().height < minHeight) {
            component.setSize(component.getSize().width, minHeight);
        }

    }

    public void finalize() {

        // Stops a thread that is still showing the dialog when this object is collected.
        if (thread != null) {
            thread.stop();
            thread = null;
            Runtime.getRuntime().gc();
        }

    }

    // Treat user closing the dialog as if the Escape key was pressed...
    private void dispatchCloseRequest() {
        actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
            closeWindowCommand));
    }

    /**
     * Base constraints: a weight of 1 spreads spare space, fill NONE keeps labels at their
     * preferred size, and WEST left-aligns them.
     */
    private GridBagConstraints createConstraints() {

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridheight = 1;
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        return gbc;

    }

    public void keyPressed(KeyEvent event) {
        // Escape ends the dialog the same way as closing the window, with closeWindowCommand.
        if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
            dispatchCloseRequest();
        }
    }

    public void keyReleased(KeyEvent event) {
    }

    public void keyTyped(KeyEvent event) {
    }

    /**
     * Blocks until a button or close ends the dialog that ask()'s thread shows. It then returns
     * that command, for example "ok", or the close command; null for a code that shows no dialog.
     */
    public static String popup(int code) {
        MsgBox box = new MsgBox();
        box.addChoice("OK", "ok");
        box.askMessage(code);
        try {
            // The null check covers codes that showed no dialog; an interrupt ends the wait early
            // and returns whatever command is stored by then.
            if (box.thread != null)
                box.thread.join();
        } catch (InterruptedException e) {
        }
        return box.userInput();
    }

    /**
     * ask always starts a thread here, so the join needs no null check; the caller blocks until a
     * button, Escape or close ends the dialog.
     */
    public static String popup(String msg) {
        MsgBox box = new MsgBox();
        box.addChoice("OK", "ok");
        box.ask(msg);
        try {
            box.thread.join();
        } catch (InterruptedException e) {
        }
        return box.userInput();
    }

    public void run() {
        // Blocks this thread, not the caller of ask, for as long as the modal dialog is visible.
        dialog.setVisible(true);
    }

    public void setCloseWindowCommand(String command) {
        closeWindowCommand = command;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String userInput() {
        return (selectedCommand);
    }

    public void windowActivated(WindowEvent event) {
    }

    public void windowClosed(WindowEvent event) {
    }

    public void windowClosing(WindowEvent event) {
        dispatchCloseRequest();
    }

    public void windowDeactivated(WindowEvent event) {
    }

    public void windowDeiconified(WindowEvent event) {
    }

    public void windowIconified(WindowEvent event) {
    }

    public void windowOpened(WindowEvent event) {
    }

    /**
     * Codes for askMessage and popup(int); MsgOK has no case there, so it shows nothing.
     */
    public static final int MsgReachLimit = 1;
    public static final int MsgTimeout = 2;
    public static final int MsgCannotConnect = 3;
    public static final int MsgOK = 4;
    public static final int MsgPleaseDownloadJVM = 5;

    /**
     * The '\n' characters in these texts become separate label rows through addLines.
     */
    private static final String maxConnectionsMessage =
        "The browser has reached the maximum number of concurrent IVE" +
        " connections\n" +
        "allowed for Java applets. Please load this page again after" +
        " closing another\n" +
        "Java applet page.";

    private static final String sessionTimeoutMessage =
        "Your session has been timed out by IVE server. Please sign in" +
        " again.";

    private static final String cannotConnectMessage =
        "This Java applet cannot connect to the server. Your session may" +
        " have expired,\n" +
        "or you may have signed in using another browser window. Try" +
        " signing in again.\n" +
        "If the problem persists please contact your administrator.";

    private static final String jvmRequiredMessage =
        "This Java applet requires either Microsoft Java Virtual Machine (" +
        "JVM)\n" +
        "for Internet Explorer, or Sun Microsystems Java plugin (" +
        "www.java.com) or Apple Computer\n" +
        "Java plugin (www.apple.com/java) version 1.4.1_02 or later. Please" +
        " download and install the\n" +
        "appropriate Java plugin for the web browser.";

}
