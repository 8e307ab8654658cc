/*
 * Launches a Linux tunnel client as a separate Java process from a browser applet, on top of the
 * shared launcher base class. RunTargetApp picks a Java binary: the plugin's own when it runs
 * 32-bit, otherwise a 32-bit one found through the alternatives system. It then builds a command
 * line from applet parameters and proxy settings, starts the process and writes hidden parameters
 * such as the page cookie to its standard input as name/value line pairs. Afterwards it polls
 * isTargetAppRunning until the client shows up. The HTML dialogs share one editor pane and
 * m_strURL, so InitHtmlMsgDlg must run before either Show method.
 */
import com.zaldatix.Logger;
import com.zaldatix.Util;
import com.sun.java.browser.net.ProxyInfo;
import com.sun.java.browser.net.ProxyService;

import java.awt.Font;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Date;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import netscape.javascript.JSObject;

public class SecureNCLauncher extends SecureLauncherApplet implements HyperlinkListener {

    /**
     * Returned by GetHTMLParams, and its length also feeds the size of the temporary argument
     * array in RunTargetApp.
     */
    final String[] htmlParams  = { "ivehost", "log_level", "gui" };
    /**
     * Holds the log level that was active before InitializeLog changed it, so destroy can put it
     * back.
     */
    private int mPushLogLevel = 0;
    private JEditorPane m_ep;
    private JLabel m_label;
    /**
     * URL of the link in the dialog now shown; set by the Show methods and read by hyperlinkUpdate
     * when the link is clicked.
     */
    private String m_strURL = "";


    @Override
    protected String[] GetHTMLParams()
    {
        return htmlParams;
    }
    
    @Override
    public String getProductName() {
	return "Network Connect";
    }
    
    @Override
    public void init()
    {
	// These names and paths are assigned before super.init() is called at the end of this method.
	// Both branches choose the same jar name; the macOS branch only adds a console message.
	sClassName = "NC";
	sCheckEntryName = "NC.jar";
	// The order here is also the order in which RunTargetApp collects these values and writes them
	// to the child's standard input.
	final String[] hiddenParams = { "zaldatix-dsid", "cookie", "ivehost", "cert_md5", "action" };
	mHiddenParamNames = hiddenParams;
	sJarFilePath = "-cached/nc/";
        if(Util.isMacOSX()) {
            sJarFileName = "ncLinuxApp.jar";
            System.out.println("Call for downloading  Not Supported Mac applet.");
        }
        else {
            sJarFileName = "ncLinuxApp.jar";
        }

	m_icon_name = "nc.icns";
	Util.reset();
	
	System.out.println("Calling Super Init.");
	super.init();
    }

    @Override
    protected long GetFactoryTargetAppSize()
    {
	return 2062699;
    }

    @Override
    protected boolean AuthorizeUser()
    {
        return true;
    }

    @Override
    protected void InitializeLocalizedStrings()
    {
	// Each string is looked up by key, and the second argument is the fallback when no localized
	// value is found.
	SecureLaunchNCLoader l = new SecureLaunchNCLoader(null);
	
	kLongAppNameStr            = l.getUTF8Property( "msgLinuxNCLongAppNameStr", "Network Connect" );
	kShortAppNameStr           = l.getUTF8Property( "msgLinuxNCShortAppNameStr", "NC" );
	kErrorTitleStr             = l.getUTF8Property( "msgLinuxNCMUIErrorTitle", "^0 Error" );
	kLoadingStr                = l.getUTF8Property( "msgSRLLoading", "Loading..." );
	kPreparingStr              = l.getUTF8Property( "msgSRLPreparing", "Preparing file hierarchy..." );
	kabortedStr                = l.getUTF8Property( "msgSRLaborted", "Process aborted: certification declined." );
	kHTML_errorStr             = l.getUTF8Property( "msgSRL_HTML_error", "HTML error, sorry." );
	kLaunchingStr              = l.getUTF8Property( "msgSRLLaunching", "Launching Manager..." );
	kfailedStr                 = l.getUTF8Property( "msgSRLfailed", "Setup failed, sorry." );
	kcheckingStr               = l.getUTF8Property( "msgSRLchecking", "Version checking..." );
	kUpgradingStr              = l.getUTF8Property( "msgSRLUpgrading", "Upgrading components..." );

	// Keys are numbered from 1 but slots from 0; with kPhaseCodes of 3, msgSRLnetwork_error1
	// through 3 fill slots 0 through 2.
	knetwork_errorStr = new String[kPhaseCodes];
	for ( int i = 1; i <= kPhaseCodes; i++ )
	{
	    String keyStr = "msgSRLnetwork_error" + i;
	    String dflt   = "Installation aborted: network error #" + i + ". \nPlease try again.";
	    knetwork_errorStr[ i - 1 ] = l.getUTF8Property( keyStr, dflt );
	}

        kLoggedoutTitleStr        = l.getUTF8Property( "msgSLRLoggedOutTitle", "^0 Session ended" );
        kLoggedoutWarningStr      = l.getUTF8Property( "msgSLRLoggedOutWarning", "Session has ended, you have been logged out.\nPlease log-in again and start over." );
	kLoginPageErrorStr        = l.getUTF8Property( "msgSLSLoginPageErr", "Loading of Log-in page failed.\nPlease quit your web browser and try again." );
	kErrorDupStr              = l.getUTF8Property( "msgSLSDuplicateErr", "A NC tunnel is already configured on the client.\nPlease terminate your existing session and wait for\nit to terminate completely before starting a new one.");
	kErrorNCJavaStr           = l.getUTF8Property( "msgSLSNCJavaErr", "Setup failed. Please install 32 bit Java and update alternatives links using update-alternatives command.");
	kErrorNC32BitLibWarnStr   = l.getUTF8Property( "msgSLSNC32BitLibWarn", "Please ensure that necessary 32 bit libraries are installed. For more details, please refer KB article.");
	kErrorNC32BitLibWarnConfirmStr   = l.getUTF8Property( "msgSLSNC32BitLibWarnConfirm", "Do you want to continue ?");
	kcompleteStr              = l.getUTF8Property( "msgSRLcomplete", "Road Runner setup complete." );
    }

    @Override
    protected void InitializeLog()
    {
	super.InitializeLog();
	Logger.setConfigurationPath( "", "ncLinuxLauncher" );
	// setConfigurationLevel returns the previous level, which is kept for destroy to restore.
	mPushLogLevel = Logger.setConfigurationLevel( m_log_Level );
    }

    @Override
    public void destroy()
    {
	Logger.setConfigurationLevel( mPushLogLevel );
	super.destroy();
    }

    @Override
    protected String isTargetAppRunning()
    {
        // The bracket pattern '[N]C.jar' still matches NC.jar but not the grep command line
        // itself. A non-null result is taken as a match and reports the current user as the owner.
        String[] cmdArr={"/bin/sh","-c","ps -xwwo 'command' | grep '[N]C.jar'"};
	
	RuntimeExec myRunTime= new RuntimeExec(cmdArr);
	myRunTime.Execute(true);
	if(myRunTime.GetResult() != null) {
	    System.out.println("Res: " + myRunTime.GetResult());
	    return System.getProperty("user.name");
	}
	
	// Second check: root-owned processes whose command line holds a path segment equal to the
	// current user name, which are reported as owned by "root". A null return means neither check
	// found the client.
	String[] cmdArrd={"/bin/sh","-c","ps -xwwo 'command' -U 'root' | grep '[N]C.jar' | grep '/'`whoami`'/'"};
	myRunTime= new RuntimeExec(cmdArrd);
	myRunTime.Execute(true);
	if(myRunTime.GetResult() != null)
	    return "root";

	return null;
    }
    
    private String getDSID() 
    {
	try {
	    JSObject win =
		JSObject.getWindow(this);
	    
	    JSObject doc = 
		(JSObject) win.getMember("document");
	    
	    // The whole cookie string is returned, not just the DSID part. The printed slice is
	    // "DSID=" plus the next four characters, and it is printed only when DSID is present.
	    String cookie = (String) doc.getMember("cookie"); 
	    int tmp = cookie.indexOf("DSID=");
	    if(tmp != -1)
		System.out.println(cookie.substring(tmp, tmp + 9));
	    else 
		System.out.println("DSID missing");
	    return cookie;
	} catch (Exception ex) 
	{
	    ex.printStackTrace();
        }
	// Reached when the JavaScript bridge or a member lookup throws; RunTargetApp then skips the
	// cookie parameter.
	return null;
    }

    // Override for de-install support
    @Override
    protected void doUninstall()
    {
        // The client is stopped and uninstalled only when the whitelist check passes.
        // onFinishedLoading is called in both cases.
        if (WhiteList.checkWhiteLists(this, getProductName(), sJarFileName))
        {
	    System.out.println("Uininstall Network Connect");
	    StopNC stopNC;

	    stopNC = new StopNC();
	    stopNC .killNC();
	    stopNC .uninstallNC();
        }
	super.onFinishedLoading();
    }

    @Override
    protected String[] getProxyInfo(String host, String username)
    {
	final String[] pinfo = new String[2];
	ProxyInfo[] proxyInfo = null;
	ProxyInfo ainfo = null;
	URL url = null;

	System.out.println("in get Proxy info..");
        // Every early null return here means the caller builds no proxy arguments and the client
        // connects directly.
        if (host == null)
            return null;

        try {
            url = new URL("https://" + host + "/");
        } 
        catch(Exception e) {
           LOGError("Could not retrieve proxy information; Using direct connection.");
           return null;
        }
        try {
           proxyInfo = ProxyService.getProxyInfo(url);
        }
        catch (Exception e) {
           LOGError("Could not retrieve proxy information; Using direct connection.");
           return null;
        }

	if (proxyInfo == null || proxyInfo.length == 0)
	{
	    String msg = "No Proxy configured to for" + " http://" + host + "/";
	    LOGInfo(msg);
	    System.out.println(msg);
	    return null;
	}

	// Only the first proxy entry is used: slot 0 holds its host and slot 1 its port as decimal
	// text.
	ainfo = proxyInfo[0];
	pinfo[0] = ainfo.getHost();
	pinfo[1] = Integer.toString(ainfo.getPort());
	{
	    String msg = "Got Proxy " + pinfo[0] + " port " + pinfo[1];
	    System.out.println(msg);
	}
        return pinfo;
    }

    /**
     * Runs the command first and then logs it, joined with spaces, together with its result. The
     * result is returned unchanged, so null still marks a failed or empty command for callers.
     */
    protected String ExecuteCmd( String[] cmd ) {
        String cmdStr = "Command = ";
	RuntimeExec myRunTime = new RuntimeExec(cmd);
	myRunTime.Execute(true);

        for(int i = 0; i< cmd.length; i++)
        {
            cmdStr += cmd[i];
            cmdStr += " ";
        }

        System.out.println(cmdStr);
        LOGInfo(cmdStr);
        cmdStr = "Result = " + myRunTime.GetResult();
        System.out.println(cmdStr);
        LOGInfo(cmdStr);
        return myRunTime.GetResult();
    }

    protected String Retrieve32BitJavaPath() {
        String java_path = "";
        // Both commands list the registered java binaries: lines that start with "/", take the
        // first field, and join them into one string with single spaces.
        String[] rhel5_java = { "/bin/sh","-c","/sbin/alternatives --display java 2>&1 |grep -v \"/bin/sh:\" | grep ^/ | cut -d \" \" -f 1 | tr \"\n\" \" \"" };
        String[] rhel6_java = { "/bin/sh","-c","/usr/sbin/update-alternatives --display java 2>&1 | grep -v \"/bin/sh:\" | grep ^/ | cut -d \" \" -f 1 | tr \"\n\" \" \"" };
        String descripton = "";

        // Check for alternatives
        descripton = ExecuteCmd( rhel5_java );

        // Fall back to update-alternatives
        if( descripton == null ) {
            System.out.println("/usr/sbin/alternatives command not found");
            LOGInfo("/usr/sbin/alternatives command not found");
            // update-alternatives is tried only when the alternatives command gave null.
            descripton = ExecuteCmd( rhel6_java );
        }

        if(descripton != null) {
            // A trailing space gives no extra element, because split drops trailing empty strings.
            // For example "/a/java /b/java " yields two candidates.
            String[] java_paths = descripton.split(" ");
            for(int i = 0; i< java_paths.length; i++)
            {
                System.out.println("Java path = " + java_paths[i]);
                LOGInfo("Java path = " + java_paths[i]);

                String check_cmd = "" + java_paths[i];
                // A binary counts as 32-bit when running it with -d32 -version prints a "java
                // version" line; the first candidate that passes is returned.
                check_cmd += " -d32 -version 2>&1 | grep \"java version\"";

                String[] cmdArr={"/bin/sh","-c", check_cmd}; 
                if(ExecuteCmd(cmdArr) != null)
                {
                    System.out.println("32 bit Java path = "+ java_paths[i]);
                    LOGInfo("32 bit Java path = "+ java_paths[i]);
                    return java_paths[i];
                }
            }
        }

        // An empty string, not null, means no 32-bit Java was found; RunTargetApp checks for this
        // value.
        return java_path;
    }

    protected boolean Is32BitPlugin() {

        boolean is32bit = false;
        String s_java = "";

        // Runs the same -d32 probe on the Java that runs this plugin; any output counts as 32-bit.
        s_java = sWhereIsJava.toString();
        s_java += " -d32";
        s_java += " -version 2>&1 | grep \"java version\"";

        String[] cmdArr={"/bin/sh","-c", s_java}; 
        LOGInfo("Is32BitPlugin: Command:" + s_java);
        System.out.println("Command: "+ s_java);
        RuntimeExec myRunTime= new RuntimeExec(cmdArr);
        myRunTime.Execute(true);
        if(myRunTime.GetResult() != null) 
        {
            is32bit = true;
            LOGInfo("Is32BitPlugin: Uses 32 bit plugin. Res: " + myRunTime.GetResult() );
            System.out.println("Is32BitPlugin: Uses 32 bit plugin. Res: " + myRunTime.GetResult() );
        } else
        {
            is32bit = false;
            LOGInfo("Is32BitPlugin: Uses 64 bit plugin. Res: "+ myRunTime.GetResult() );
            System.out.println("Is32BitPlugin: Uses 64 bit plugin. Res: "+ myRunTime.GetResult() );
        }
        return is32bit;
    }

    //Handle the embedded link to http or url
    protected String FormatHtmlMsg(String msg, String url, String linkTxt, String title, String btnOkTxt) {
        // Get font style info
        Font defaultFont = (new JLabel()).getFont();
        // The default label font is turned into inline CSS so the HTML text matches normal dialog
        // text.
        StringBuffer fontCSSBuf = new StringBuffer("font-family:" + defaultFont.getFamily() + ";");
        fontCSSBuf.append("font-weight:" + (defaultFont.isBold() ? "bold" : "normal") + ";");
        fontCSSBuf.append("font-size:" + defaultFont.getSize() + "pt;");
        // The extra space keeps the message text apart from the link that follows.
        String newmsg = msg+" ";
        
        // Handle the case that \n is sent in the i18n message
        newmsg = newmsg.replaceAll("\\n", "<br>");

        // Enclose the message in HTML
        StringBuffer html = new StringBuffer("<html><body style=\"");
        html.append(fontCSSBuf).append("\">");
        html.append(newmsg);
        
        html.append("<a href=");
        html.append(url).append(">").append(linkTxt).append("</a>");
        html.append("<br>").append(btnOkTxt).append("</body></html>");
        return html.toString();
    }

    /**
     * Counts as a fresh install only when neither the per-user install directory nor the
     * system-wide directory exists.
     */
    protected boolean IsFreshInstall() {
        boolean fresh_install = true;
        File nchome = new File(System.getProperty("user.home") + "/.juniper_networks/network_connect/ncsvc");
        if(nchome.exists())
            fresh_install = false;
        else {
            File rootbin = new File("/usr/local/ncsvc");
            if(rootbin.exists())
                fresh_install = false;
        }
        return fresh_install;
    }

    protected void InitHtmlMsgDlg() {
        m_ep = new JEditorPane();
        m_label = new JLabel();
        m_ep.setContentType("text/html");
        m_ep.addHyperlinkListener(this);
        m_ep.setEditable(false);
        // The pane takes the label's background and is read-only, so it looks like a plain message
        // with a live link.
        m_ep.setBackground(m_label.getBackground());
    }

    //Support embedded http or url
    protected void ShowHtmlMsg(String msg, String url, String linkTxt, String title, int msgLvl) {
        // Stored before the dialog opens so hyperlinkUpdate opens this URL.
        m_strURL = url;
        String newmsg = FormatHtmlMsg(msg, url, linkTxt, title, "");
        m_ep.setText(newmsg);
        JOptionPane.showMessageDialog(null,m_ep,title, msgLvl);
    }

    protected int ShowHtmlConfirmMsg(String msg, String url, String linkTxt, String title, String btnOkTxt, int msgLvl) {
        m_strURL = url;
        String newmsg = FormatHtmlMsg(msg, url, linkTxt, title, btnOkTxt);
        m_ep.setText(newmsg);
        // Returns the JOptionPane choice; closing the window yields CLOSED_OPTION rather than
        // NO_OPTION.
        return JOptionPane.showConfirmDialog(null, m_ep, title, msgLvl);
    }

    @Override
    protected boolean RunTargetApp()
    {
	String paramName = null;
	
	LOGInfo(">>>>>>>>>>>>>>>>>>>Child Application installed successfully. Now Launching it...");
        String javaPath = "";

        boolean force_32_bit = false;
        final String kb_32bit_url="http://kb.example/KB25230";
        final String kb_32bit_link="KB25230";
        
        // Check if 32 bit libraries installed
        InitHtmlMsgDlg();
        // A 32-bit plugin means its own Java can run the client; otherwise a separate 32-bit Java
        // has to be found.
        force_32_bit = Is32BitPlugin();
        if( force_32_bit )
        {
            //
            // Use java.home property to find java path
            //
            javaPath = sWhereIsJava.toString();

            System.out.println("Browser has 32 bit plugin. So use java.home to get java path. Path = "+javaPath);
            LOGInfo("Browser has 32 bit plugin. So use java.home to get java path. Path = "+ javaPath);
        } 
        else
        {
            //
            // Browser has x64 plugin. While launching java NC app, use
            // 32 bit version
            //
            if( IsFreshInstall() ) {
                // Only an explicit No aborts; closing the dialog lets the launch go on.
                if( ShowHtmlConfirmMsg(kErrorNC32BitLibWarnStr, kb_32bit_url, kb_32bit_link, kLongAppNameStr, kErrorNC32BitLibWarnConfirmStr, JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION ) {  
                    UpdateStatus(kfailedStr);
                    return false;
                }
            }

            javaPath = Retrieve32BitJavaPath();
            // Compared with the empty string that Retrieve32BitJavaPath returns when no 32-bit
            // Java is found.
            if( javaPath == "")
            {
                UpdateStatus(kErrorNCJavaStr);
                ShowHtmlMsg(kErrorNCJavaStr, kb_32bit_url, kb_32bit_link, kLongAppNameStr, JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }


        System.out.println("32 Bit Java Path = "+javaPath);
        LOGInfo("Browser has 64 bit plugin. So use alternatives links to get 32 bit Java path");
        InstallNC.main_run();

	// Fixed-size buffer; unused slots stay null and are dropped further down before launch.
	String[] args = new String[30];
	int idx = 0;
	args[idx++] = javaPath;
	args[idx++] = "-classpath";
	args[idx++] = (new File(appSupportDir, "/network_connect/NC.jar")).toString();
	args[idx++] = sClassName;
	{
	    String value = getParameter("ivehost");
	    if ( value != null )
	    {
		args[idx++] = "-h";
		args[idx++] = value;
	    }
	}
	// set proxy
	final String[] pinfo = getProxyInfo(getParameter("ivehost"), null);
	if (pinfo != null) {
	    args[idx++] = "-y";
	    args[idx++] = pinfo[0];//proxy host
	    args[idx++] = "-z";
	    args[idx++] = pinfo[1];//proxy port
	}
	String enable_logging = getParameter("enable_logging");
	// Log upload set to "1" forces level 5 for both -L and -l. Otherwise enable_logging set to "0"
	// forces level 0, and any other value adds no log flags.
	if( "1".equals(getParameter("enable_logupload")) ) {
	    args[idx++] = "-L";
	    args[idx++] = "5";
	    args[idx++] = "-l";
	    args[idx++] = "5";
	} else {
	    if( "0".equals(enable_logging)) {
	        args[idx++] = "-L";
	        args[idx++] = "0";
	        args[idx++] = "-l";
	        args[idx++] = "0";
	    }
        }

	LOGInfo("## obtaining value of linux_start_script and linux_end_script ...");
	String linux_start_script = getParameter("linux_start_script");
	String linux_end_script = getParameter("linux_end_script");
	System.out.println("linux_start_script= " + linux_start_script);
	System.out.println("linux_end_script= " + linux_end_script);
	LOGInfo("## value of linux_start_script = " + linux_start_script + "linux_end_script = "+ linux_end_script);
	    if ( linux_start_script != null )
	    {
		args[idx++] = "-n";
		args[idx++] = linux_start_script;
	    }
	    if ( linux_end_script != null )
	    {
		args[idx++] = "-t";
		args[idx++] = linux_end_script;
	    }	

	String notification_message = getParameter("notification_message");
	System.out.println("notification_message= " + notification_message);
	LOGInfo("## value of notification_message = " + notification_message);
	if(notification_message != null)
	{ 
	    args[idx++] = "-N";
	    args[idx++] = notification_message;
        }

	String always_show_notification_msg = getParameter("always_show_notification_msg");
	System.out.println("always_show_notification_msg= " + always_show_notification_msg);
	LOGInfo("## value of always_show_notification_msg = " + always_show_notification_msg);
	if(always_show_notification_msg != null)
	{
	    args[idx++] = "-A";
	    args[idx++] = always_show_notification_msg;
	}
	    //Set default domain
        String dnsSuffix = getParameter("dns-suffix");
        System.out.println("dnsSuffix= " + dnsSuffix);
	LOGInfo("## value of dnsSuffix = " + dnsSuffix);
        // Adds -D, with no value, only when the suffix contains "dcp.ive".
        if ( (dnsSuffix != null) && (dnsSuffix.indexOf("dcp.ive") != -1) )
               args[idx++] = "-D"; 

	args[idx++] = "-x";
	
	//args[] - allocate right number of elements
	String[] paramsNames= GetHTMLParams();
	int idx1=0, idx2 = 0;	
	int num =0;
	// A non-numeric "num" value makes parseInt throw here.
	paramName = getParameter("num");
	if(paramName != null)
	    num=Integer.parseInt(paramName);
	String[] tmp= new String[args.length+paramsNames.length*2+num*2+2];


	// Copies only non-null entries in order, so idx2 ends as the real argument count. With nine
	// entries filled, args is rebuilt with length 9.
	for(idx1= 0; idx1 < args.length; idx1++) {
	    if(args[idx1] != null) {
		tmp[idx2++]=args[idx1];
		System.out.println("para "+idx1+" is "+args[idx1]);
	    }
	}

	args= new String[idx2];
	System.arraycopy(tmp,0,args,0,idx2);

	// Obtain hidden parameters from the applet. 
	String hiddenParamValues[] = new String[mHiddenParamNames.length + 1];
	for (int i=0; i < mHiddenParamNames.length; i++){
	    // The cookie entry comes from the page cookie plus "; path=/; secure"; the other names
	    // come from applet parameters.
	    if(mHiddenParamNames[i].equals("cookie")){
		hiddenParamValues[i] = getDSID();
		if(hiddenParamValues[i] == null)
		    System.out.println("ERROR ___ get DSID __ FAILED ");
		else hiddenParamValues[i] += "; path=/; secure";
	    } else hiddenParamValues[i] = getParameter(mHiddenParamNames[i]);
	    if(hiddenParamValues[i] != null) {
		// Only the value's length is logged, not its contents.
		LOGInfo("SecureLauncherApplet:extractParameter - " + "...added param:<" + mHiddenParamNames[i] + "> value:<" + hiddenParamValues[i].length() + ">");
	    } else LOGInfo("SecureLauncherApplet:extractParameter - " + "* skipped * :<" + mHiddenParamNames[i] + ">");
	    
	}

	String showme = "";
	for (short i = 0; i < idx2; i++)
	{
	    showme += "\"" + args[i] + "\" ";
	}	
	LOGInfo(showme);
	System.out.println("Launching " + showme);

	
	UpdateStatus(kLaunchingStr);

        Process p = ExecuteCommandWithAuthorization(args);

	if(p != null) 
	{
	    OutputStream out = p.getOutputStream();
	    if (out != null)
	    {
		PrintStream ost = null;
		try {
		    // Autoflush is on, and ISO-8859-1 is used to write each name and value as its own
		    // line.
		    ost = new PrintStream(out, true, "ISO-8859-1");

		    for(int i= 0; i < mHiddenParamNames.length; i++) 
		    {
			if (hiddenParamValues[i] != null) 
			{
			    ost.println(mHiddenParamNames[i]);
			    ost.println(hiddenParamValues[i]);
			    LOGInfo(" Passed " + mHiddenParamNames[i]);
			}
		    } // parameters loop
		    
		    // Extra parameters are sent only when both arrays exist and have the same length; null
		    // values are skipped as above.
		    if (mMoreHiddenParamNames != null && mMoreHiddenParamValues != null && mMoreHiddenParamNames.length == mMoreHiddenParamValues.length)
		    {
			for (int i = 0; i < mMoreHiddenParamNames.length; i++) 
			{
			    if (mMoreHiddenParamValues[i] != null) 
			    {
				ost.println(mMoreHiddenParamNames[i]);
				ost.println(mMoreHiddenParamValues[i]);
			    }
			}
		    } // optional parameters
		    
		    // Closing the stream ends the child's input after the last pair.
		    ost.close();
		    
		} catch (UnsupportedEncodingException ex) {
		    LOGException("ISO-8859-1 unknown on this system", ex);
		}
	    }


	    int loopCount = 0;
	    final int maxLoops = 5;		    
	    boolean foundIt = false;

	    // Polls at most five times, sleeping 2 seconds after each miss, so the wait lasts about 10
	    // seconds at most.
	    while (loopCount < maxLoops && !foundIt) 
	    {
		LOGInfo("Now waiting for [" + p.toString() + "] to appear in the processes list, pass " + (loopCount+1));
		foundIt = (isTargetAppRunning() != null);

		if (!foundIt)
		{   // And, pause
		    try
		    {
			Thread.sleep(2000);
		    } catch (InterruptedException ie) { LOGException(null, ie); }
		    loopCount++;
		}
	    }

	    if (foundIt) 
	    {
		LOGInfo("... I see it. Launched [" + p.toString() + "] on " + (new Date()));
		UpdateStatus(kcompleteStr);
	    } else {
		LOGError("... I gave up waiting on " + (new Date()));
		System.out.println("... I gave up waiting on " + (new Date()));
		UpdateStatus(kfailedStr);
	    }
	    
	}
	else 
	{
	    LOGError("Process (p) is null. Failed to launch");
	    System.out.println("Process (p) is null. Failed to launch");
	    UpdateStatus(kfailedStr);
	}

	LOGInfo("... done calling the exec");
	// The result depends only on whether a process was started, not on whether it appeared in the
	// process list.
	return (p != null);
    }
    
    @Override
    protected boolean BringAppForward()
    {
	return false;
    }

    public void hyperlinkUpdate(HyperlinkEvent e) {
        String cmd = "firefox " + m_strURL;
        // Only a click (ACTIVATED) opens the stored URL in a browser; hover events do nothing.
        if(e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
           RuntimeExec myRunTime= new RuntimeExec(cmd);
           myRunTime.Execute(true);
	}

    }
}
