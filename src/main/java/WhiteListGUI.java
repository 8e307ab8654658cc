/*
 * Shows an AWT window that asks whether software from an origin site may run, or tells the user it
 * may not, and blocks the caller until a button is pressed. The constructor builds a
 * WhiteListDialog, which loads localized strings into static fields, creates the buttons and lays
 * out the frame. showDialog then shows the frame and waits on this object's monitor.
 * actionPerformed reports 0, 1 or 2 through notifyDialog, which wakes the waiter and disposes the
 * frame. In streamLaunch mode the window has a single OK button, and it reports 2.
 */
import com.zaldatix.LocalizedPropertyLoader;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

public class WhiteListGUI
{
    /**
     * These texts are static, so every new dialog overwrites them through
     * initializeLocalizedStrings; they stay null until the first WhiteListDialog is constructed.
     */
    private static String kLockdownModeDenial	= null;
    private static String kUserPromptMessage	= null;
    private static String kWarning		= null;
    private static String kAllowAlways	= null;
    private static String kAllowOnce	= null;
    private static String kDeny		= null;
    private static String kProdName	= null;
    private static String kServerName	= null;
    private static String kSoftwareName	= null;
    private static String kOK		= null;
    private static String kTitle		= null;

    // Constructors
    public WhiteListGUI(Applet owner, String prodName, String softwareName, String origin_site, boolean streamLaunch)
    {
        parent = owner;
        this.origin_site = origin_site;
        this.prodName = prodName;
        this.softwareName = softwareName;
        // The window is fully built here, so showDialog only has to position and show it.
        confDialog = new WhiteListDialog(this, parent, prodName, softwareName, origin_site, streamLaunch);
    }

    protected Applet parent;
    protected WhiteListDialog confDialog;
    protected String origin_site = "";
    protected String prodName = "";
    protected String softwareName = "";
    /**
     * A value of -1 means no answer yet, and showDialog keeps waiting while this is negative;
     * notifyDialog stores 0, 1 or 2.
     */
    protected int returnValue = -1;	// keep track of dialog response

    // Show the dialog and block until the user responds (0 = always, 1 = once, 2 = no)
    public synchronized int showDialog()
    {
        // Reset so that a second call on the same object waits again instead of returning the
        // previous answer.
        returnValue = -1;
        Toolkit toolkit;
        toolkit = Toolkit.getDefaultToolkit();
        // The offset is a fixed 300 rather than the packed frame size; on a 1920x1080 screen the
        // frame's corner lands at (810, 390).
        confDialog.setLocation((toolkit.getScreenSize().width-300)/2,
                (toolkit.getScreenSize().height-300)/2);
        confDialog.setVisible(true);
        try
        {
            // The loop re-checks the value after each wakeup; wait releases this monitor, so the
            // synchronized notifyDialog can run from the event thread.
            while (returnValue < 0)
                wait();
        }
        catch (Exception e)
        {
        }
        ;
        // If the wait ends through an exception before any click, this returns -1, and
        // WhiteList.promptUser treats any value other than 0 or 1 as a refusal.
        return returnValue;
    }

    protected synchronized void notifyDialog(int value)
    {
        // The value is stored before notifyAll, so the woken thread finds it non-negative and
        // leaves its loop.
        returnValue = value;
        notifyAll();
        confDialog.dispose();
    }

    protected void initializeLocalizedStrings(String locale) {
	// Each lookup pairs a message key in the "whitelistmessages" properties with an English
	// default text.
	LocalizedPropertyLoader lpl = new
	LocalizedPropertyLoader(WhiteListGUI.class.getClassLoader(), "whitelistmessages", locale);

	// The %1 in this text and in the prompt below is replaced with the origin site by initDialog.
	kLockdownModeDenial	= lpl.getUTF8Property("msgWhitelistLockdownDenial",
		"You are not allowed to launch software downloaded from %1.  Contact your system administrator for assistance.");

	kUserPromptMessage	= lpl.getUTF8Property("msgWhitelistUserPrompt",
		"Do you want to allow %1 to install and run software?"); 
	kWarning			= lpl.getUTF8Property("msgWhitelistWarning",
		"Warning");
	kAllowAlways		= lpl.getUTF8Property("msgWhitelistAllowAlways",
		"Allow Always");
	kAllowOnce			= lpl.getUTF8Property("msgWhitelistAllowOnce",
		"Allow Once");
	kDeny			= lpl.getUTF8Property("msgWhitelistDeny",
		"Deny");
	kProdName			= lpl.getUTF8Property("msgWhitelistProdName",
		"Product Name:");
	kServerName			= lpl.getUTF8Property("msgWhitelistServerName",
		"Server Name:");
	kSoftwareName		= lpl.getUTF8Property("msgWhitelistSoftwareName",
		"Software Name:");
	kOK			= lpl.getUTF8Property("msgWhitelistOK",
		"OK");
	kTitle			= lpl.getUTF8Property("msgWhitelistTitle",
		"Setup Control - Warning");
    }

    // Child Dialog class to help with this class
    public static class WhiteListDialog extends Frame implements ActionListener
    {
        protected Button alwaysButton;
        protected Button yesButton;
        protected Button noButton;
        /**
         * Receives the button result through notifyDialog.
         */
        private final WhiteListGUI owner;

        public WhiteListDialog(WhiteListGUI owner, Applet parent, String prodName, String softwareName, String origin_site, boolean streamLaunch)
        {
	    this.owner = owner;

	    // A locale such as "en_US" becomes "en-us" and is then cut to "en"; only "zh-cn" keeps its
	    // region part.
	    String locale = parent.getLocale().toString().replace('_', '-').toLowerCase();
	    if (!locale.equals("zh-cn")) {
		int pos = locale.indexOf('-');
		if (pos != -1) {
		    locale = locale.substring(0,pos);
		}
	    }
	    // This must come before the buttons are created, because their labels read the static
	    // strings loaded here.
	    owner.initializeLocalizedStrings(locale);

	    // In denial mode the only button is OK, wired to the "NO" command, and alwaysButton and
	    // yesButton stay null.
	    if (streamLaunch) {
		noButton = new Button(kOK);
	    } else {
		alwaysButton = new Button(kAllowAlways);
		yesButton = new Button(kAllowOnce);
		noButton = new Button(kDeny);

		alwaysButton.setActionCommand("ALWAYS");
		alwaysButton.addActionListener(this);

		yesButton.setActionCommand("ONCE");
		yesButton.addActionListener(this);
	    }

            noButton.setActionCommand("NO");
            noButton.addActionListener(this);

            initDialog(prodName, softwareName, origin_site, streamLaunch);

	    noButton.requestFocus();
        }

        // Use GridBags for easier layout
        protected void initDialog(String prodName, String softwareName, String origin_site, boolean streamLaunch)
        {
            GridBagLayout gbl = new GridBagLayout();
            GridBagConstraints c = new GridBagConstraints();

            // Chooses the prompt or the denial text, then puts the origin site in place of %1.
            String windowText = kUserPromptMessage;
            if (streamLaunch) {
                windowText = kLockdownModeDenial;
            }
            windowText = windowText.replace("%1", origin_site);

            setTitle(kTitle);
            setLayout(gbl);

            Container	messagePanel = new Panel();
            // One layout object and one constraints object serve the frame and both panels;
            // GridBagLayout copies the constraints on each add, so c can be changed between adds.
            messagePanel.setLayout(gbl);

            c.anchor = GridBagConstraints.NORTHWEST;
            c.weightx = 0;
            c.weighty = 0;
            c.gridwidth = 1;
            c.gridx = 0;
	    c.ipadx = 0;
	    c.ipady = 0;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(0, 0, 0, 0);

	    // create smart wrapping
	    int count = 0;
	    // Greedy word wrap: a token joins the current line while token length + line length + 1 <
	    // 60. With a 50-character line and a 9-character token, 9+50+1=60, so the line is emitted
	    // as a Label on the next row and the token starts a new line. Lines built by joining begin
	    // with a space.
	    StringTokenizer st = new StringTokenizer(windowText, " ");
	    String targetString = "";
	    while (st.hasMoreTokens()) {
		String token = st.nextToken();
		if (token.length() + targetString.length() + 1 < 60) {
		    targetString += " " + token;
		}
		else {
		    Label l;
		    l = new Label(targetString);
		    targetString = token;
		    c.gridy = count++;
		    messagePanel.add(l, c);
		}
	    }

	    // add the remaining text as the last line
	    if (targetString.length() > 0) {
		// The last partial line is still pending when the loop ends.
		Label l;
		l = new Label(targetString);
		c.gridy = count++;
		messagePanel.add(l, c);
	    }

            Label prodNameLabel = new Label(kProdName);
            Label prodNameText = new Label(prodName);
	    prodNameText.setFont(new Font("Dialog", Font.BOLD, 12));
            Label swNameLabel = new Label(kSoftwareName);
            Label swNameText = new Label(softwareName);
            swNameText.setFont(new Font("Dialog",Font.BOLD,12));
            Label siteLabel = new Label(kServerName);
            Label siteText = new Label(origin_site);
            siteText.setFont(new Font("Dialog",Font.BOLD,12));

            Container	textPanel = new Panel();
            textPanel.setLayout(gbl);
	    // Denial mode shows only the server row; the prompt shows product, software and server
	    // rows, and the value column takes the extra width.
	    if (streamLaunch) {
		c.ipady = 0;
		c.gridx = 0;
		c.gridy = 0;
		c.weighty = 0;
		c.weightx = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.NONE;
		textPanel.add(siteLabel, c);
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		textPanel.add(siteText, c);
	    } else {
		c.ipady = 0;
		c.gridx = 0;
		c.gridy = 0;
		c.weighty = 0;
		c.weightx = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.NONE;
		textPanel.add(prodNameLabel, c);
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		textPanel.add(prodNameText, c);
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		textPanel.add(swNameLabel, c);
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		textPanel.add(swNameText, c);
		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		textPanel.add(siteLabel, c);
		c.gridx = 1;
		c.gridy = 2;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		textPanel.add(siteText, c);
	    }

	    Container buttonPanel = new Panel();

	    if (streamLaunch) {
		buttonPanel.setLayout(new GridLayout(1,1,10,10));
		buttonPanel.add(noButton, c);
	    }
	    else {
		// Places the three buttons in one row of equal cells with 10-pixel gaps.
		buttonPanel.setLayout(new GridLayout(1,3,10,10));
		buttonPanel.add(alwaysButton, c);
		buttonPanel.add(yesButton, c);
		buttonPanel.add(noButton, c);
	    }


            // The message, text and button panels are stacked in rows 0 to 2 of the frame, and the
            // message panel gets the larger top inset.
            c.insets = new Insets(20, 15, 10, 15);

	    c.ipady = 0;
            c.gridx = 0;
            c.gridy = 0;
            c.weighty = 0;
            c.weightx = 0;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(messagePanel, c);

            c.gridy = 1;
            c.fill = GridBagConstraints.NONE;
	    c.insets = new Insets(10, 15, 10, 15);
            add(textPanel, c);

            c.gridy = 2;
            c.fill = GridBagConstraints.NONE;
	    c.anchor = GridBagConstraints.CENTER;
            add(buttonPanel, c);

            // The frame is sized to its preferred size and then locked against resizing.
            pack();
            setSize(getPreferredSize());
            setResizable(false);
        }

        public void actionPerformed(ActionEvent evt)
        {
            // Commands map to codes ONCE=1, NO=2, ALWAYS=0, which match promptUser, where 0 also
            // adds the site to the user whitelist. Any other command leaves showDialog waiting.
            String arg = evt.getActionCommand();

            if ( arg.equals("ONCE") )
            {
                owner.notifyDialog(1);
            }

            if ( arg.equals("NO") )
            {
                owner.notifyDialog(2);
            }

            // allow always?
            if ( arg.equals("ALWAYS") )
            {
                owner.notifyDialog(0);
            }
        }
    }
}
