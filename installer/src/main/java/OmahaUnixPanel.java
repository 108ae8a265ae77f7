/*
 * Installs the daemon's startup, shutdown and notifier scripts on a Unix host when this wizard
 * panel becomes active, and adds their removal to the uninstaller. setActive picks the boot
 * directory and script name for the OS. It then puts the scripts in place, fills in the install
 * path, copies the startup script into the boot directory, and on Linux links it into run levels 0
 * to 6. The static fields it sets are shared state read later by setUninstall and
 * setupUninstallScript, so those two must run after the assignments in setActive. appendInitTab
 * and both uninstall helpers rewrite a file by writing a temporary copy and copying it back.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.OS;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

// This class varies depending on the version of UNIX that is used during
// install.  setActive() does most of the work: it prepares the shutdown
// and notifier scripts, installs the startup script into the system's
// boot script directory and registers the extra files with the uninstaller.

public class OmahaUnixPanel extends WizardPanel implements JExpressConstants {

    /**
     * hint1 shows the current step; hint2 starts as a run of spaces so the label takes up width,
     * and is later used for an error text.
     */
    JLabel hint1, hint2;
    /**
     * Replaced in setActive by the applicationDirectory property. Every path built here, including
     * those in the static helpers, starts from it.
     */
    static String appDir = "DefaultDirectory";
    /**
     * OS-specific name of the startup script, used both inside appDir and inside the boot
     * directory.
     */
    static String startScript;
    /**
     * rcDir joined to startScript; the uninstall script runs it with "stop", and setUninstall
     * lists it for deletion.
     */
    static String etcDirStartScript;
    /**
     * Used only on AIX and HP-UX, for the install-time entry and for the uninstall script's sed
     * cleanup.
     */
    static String inittabFile;
    /**
     * Both are set in setActive to appDir/bin/shutdown and appDir/bin/notifier, without .sh,
     * before setUninstall reads them.
     */
    static String shutdownScriptName;
    static String notifierScriptName;

    public OmahaUnixPanel(PropertyList props, Log aLog) {
    super(props, aLog);
    int margin = 20;
    EmptyBorder emptyBorder = new EmptyBorder(margin, margin, margin, margin);
    Font style = new Font("Bold", Font.BOLD, 12);
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(emptyBorder);

// We use GridBagLayout control.  We start by creating a GridBagLayout
// which will contain our centered messages.

    GridBagControl.getDefaultConstraints().anchor =
        GridBagConstraints.CENTER;

    GridBagConstraints g = GridBagControl.getDefaultConstraints();
    g.weightx = 1.0;
    g.fill = GridBagConstraints.HORIZONTAL;
 
    GridBagControl.getDefaultConstraints().fill =
        GridBagConstraints.HORIZONTAL;
    JPanel entry = new JPanel();
    GridBagControl entryControl = new GridBagControl(entry);

// Create labels for 2 centered messages.

    entryControl.addVerticalSpace();
    hint1 = new JLabel(OmahaResources.UnixPanelMsg);
    hint1.setFont(style);
    entryControl.addCentered(hint1);
    entryControl.addVerticalSpace();
    hint2 = new JLabel(
    "                                                        "); 
    hint2.setFont(style);
    entryControl.addCentered(hint2);
    entryControl.addVerticalSpace();
    add(entry);
    }

    /**
     * Runs the whole install when the panel is shown. On success it advances with showNextPanel;
     * on any exception it stays on this panel and shows the error in hint2. Nothing happens when
     * active is false.
     */
    public void setActive(boolean active) {
    if (active) {
// Set the label value
        hint1.setText(OmahaResources.UnixInstallingDaemonMsg);
        hint2.setText("");
        // With the empty default, the paths below become rooted; for example destDir becomes /bin.
        appDir = getPropertyList().
        getProperty("applicationDirectory", "");

// We handle AIX, Solaris, Linux, and HP-UX

	String inittabEntry;
	String rcDir;
    String startupScript;
	// startupScript is the generic name shipped in appDir; it is copied onto the OS-specific
	// startScript below.
	startupScript = "startup.sh";
    // These defaults equal the Solaris values, so an OS matched by none of the four checks also
    // gets the rc2.d layout.
    rcDir = "/etc/rc2.d/";
    startScript = "S99PowerChute";
	// The fields are id, run levels, action and command. The text after # is the marker that
	// appendInitTab and the uninstall sed search for.
	inittabEntry =
    "PCNS:0123456:wait:/etc/rc.APCpcns start #PowerChute network shutdown";
    inittabFile = "/etc/inittab";
    if (isSolaris()) {
// install startup script
        rcDir = "/etc/rc2.d/";
        startScript = "S99PowerChute";
    }

    // Linux keeps the script in init.d without a sequence prefix; the S99 links into each rc level
    // are made further down.
    if (isLinux()) {
// install startup script
        rcDir = "/etc/rc.d/init.d/";
        startScript = "PowerChute";
    }

    // AIX starts the script from /etc through inittab, and narrows the run levels to 2.
    if (isAix()) {
// install startup script
        rcDir = "/etc/";
        startScript = "rc.APCpcns";
        inittabEntry =
        "PCNS:2:wait:/etc/rc.APCpcns start #PowerChute network shutdown";
    }

    if (isHpUnix()) {
// install startup script
        rcDir = "/etc/";
        startScript = "rc.APCpcns";
	        inittabEntry =
    "PCNS:0123456:wait:/etc/rc.APCpcns start #PowerChute network shutdown";

    }
    // from is the OS-specific name inside appDir; fromst is the shipped startup.sh that is copied
    // onto it.
    String from = appDir + File.separator + startScript;
    String fromst = appDir + File.separator + startupScript;
    etcDirStartScript = rcDir + startScript;
    try {
        String destDir = appDir + File.separator + "bin";
        shutdownScriptName = destDir + File.separator + "shutdown";
        notifierScriptName = destDir + File.separator + "notifier";
		// For each script, the .sh file is copied to the name without .sh, the .sh original is
		// removed, and the copy is made owner-executable with 0744.
		FileSystem.copyFile(shutdownScriptName + ".sh", 
            shutdownScriptName);
        FileSystem.removeFile(shutdownScriptName + ".sh"); 
        Exec.runCommand("chmod 0744 \"" + shutdownScriptName + "\"");
		FileSystem.copyFile(notifierScriptName + ".sh", 
            notifierScriptName);
        FileSystem.removeFile(notifierScriptName + ".sh"); 
        Exec.runCommand("chmod 0744 \"" + notifierScriptName + "\"");
		FileSystem.copyFile(fromst, from);
        FileSystem.removeFile(fromst); 
        Exec.runCommand("chmod 0744 \"" + from + "\"");
		
// Doctor up the startup script, adding the dir path, then copying to /etc...
		
	    String usableDir = "\"" + appDir + "\"" ;
        // The placeholder is filled before the copy below, so the boot-directory copy already
        // carries the real path.
        OmahaInstallUtilities.replaceString(from, 
												"GSUB_INSTALL_PATH",
												usableDir);
	    // The chmod and the Linux links below address this copy as etcDirStartScript, i.e. rcDir
	    // plus startScript.
	    FileSystem.copyFile(from, rcDir);
        Exec.runCommand("chmod 0744 " + etcDirStartScript);
        String iniFile = appDir + File.separator + "silentInstall";
        iniFile = iniFile + ".ini"; 
        OmahaInstallUtilities.replaceString(iniFile, "GSUB_INSTALL_PATH", appDir);
		
// For AIX & HP...

        if (isAix() || isHpUnix()) {
            appendInitTab(inittabFile, inittabEntry);
        }
        // Links named S99 in rc0.d through rc6.d all point at the init.d script; setUninstall
        // lists the same seven paths for deletion.
        if (isLinux()) {
		    Exec.runCommand("ln -s " + etcDirStartScript + 
            " /etc/rc.d/rc0.d/S99PowerChute");
		    Exec.runCommand("ln -s " + etcDirStartScript + 
            " /etc/rc.d/rc1.d/S99PowerChute");
		    Exec.runCommand("ln -s " + etcDirStartScript + 
            " /etc/rc.d/rc2.d/S99PowerChute");
		    Exec.runCommand("ln -s " + etcDirStartScript + 
            " /etc/rc.d/rc3.d/S99PowerChute");
		    Exec.runCommand("ln -s " + etcDirStartScript + 
            " /etc/rc.d/rc4.d/S99PowerChute");
		    Exec.runCommand("ln -s " + etcDirStartScript + 
            " /etc/rc.d/rc5.d/S99PowerChute");
		    Exec.runCommand("ln -s " + etcDirStartScript + 
            " /etc/rc.d/rc6.d/S99PowerChute");
        }

// Fill in the jvm path and install directory in the powerchute.sh script.

        String script = appDir + File.separator +"powerchute.sh";
        String jvm = System.getProperty("java.home");
            jvm = 
            OmahaInstallUtilities.repairJVMHomeDir(jvm);
        // javaHome is the repaired java.home joined with bin/jre; for example, /opt/java gives
        // /opt/java/bin/jre. It replaces the JAVA_HOME placeholder.
        String javaHome = new File(jvm, "bin" + 
            File.separator + "jre").toString();
            OmahaInstallUtilities.replaceString(script, 
            "JAVA_HOME", javaHome);
        OmahaInstallUtilities.replaceString(script, 
        "GSUB_INSTALL_PATH", usableDir);
        // Both run after every static path is set. They catch their own errors, so a failure in
        // them does not stop the panel.
        setUninstall();
        setupUninstallScript();  

        // On every OS except AIX, the script is started right away, after the uninstall records
        // are in place.
        Exec.runCommand("chmod 0744 \"" + script + "\"");
		if (!isAix()) 
		   Exec.runCommand("\"" + script + "\"");

        } catch (Exception e) {
            // Any failure is printed and shown, and the panel stops there.
            System.out.println("ERROR: " + e);
            hint2.setText("ERROR: " + e);
            return;
        }
        showNextPanel();
        }
    }

//  This appends an entry to the inittab file
	
    static void appendInitTab (String inittabFile, String entry) 
												throws IOException {

	// Copies every inittab line that lacks the marker text to temp, then appends entry. Re-running
	// the install therefore leaves one entry, not duplicates.
	String s;
	File source = new File (inittabFile);
    // temp is a relative name, so it is created in the process's current directory.
    File dest = new File ("temp");
	String searchString = "PowerChute network shutdown";
    try {
        FileInputStream fin = new FileInputStream (source);
        FileOutputStream fout = new FileOutputStream (dest);
        PrintWriter pw = new PrintWriter (fout);
        BufferedReader br = 
            new BufferedReader (new InputStreamReader (fin));
        while ((s = br.readLine()) != null) {
            if (s.indexOf(searchString) == -1) {
            pw.println (s);
            }
        }
        fin.close ();

// Now that we've squeegeed, we just append the inittab entry
		
        pw.println (entry);
        // The writer is closed before copying, so its buffered lines are on disk when temp
        // replaces inittab.
        pw.close ();
        fout.close ();
        // The previous inittab is kept as inittab.old before temp is copied over it.
        FileSystem.copyFile(inittabFile, 
            inittabFile + ".old");
        FileSystem.copyFile("temp", inittabFile);
        FileSystem.removeFile("temp"); 
    } catch (IOException e)  {
                System.out.println ("Error reading URL");
                // The caller must know the entry wasn't added.
                throw e;
    } catch (Exception e) {
    }
    }

//  Add the PowerChute files to the JExpress uninstall log.

    static void setUninstall() {
    // Reads appDir/JExpress/uninstall line by line. Before each line containing delmanifest, it
    // writes tab-separated delfile lines, then the line itself, so the deletions come ahead of the
    // manifest entry. Errors are only printed and logged.
    String ucfPath = appDir + File.separator + "JExpress";
    File source = new File (ucfPath, "uninstall");
    File dest = new File (ucfPath, "temp");
    String searchString = "delmanifest";
    String s;
    try {
        FileInputStream fin = new FileInputStream (source);
        FileOutputStream fout = new FileOutputStream (dest);
        PrintWriter pw = new PrintWriter (fout);
        BufferedReader br = 
        new BufferedReader(new InputStreamReader (fin));
        while ((s = br.readLine()) != null) {
            if (s.indexOf(searchString) != -1) {

// Write the files to delete before the manifest entry

                pw.println ("delfile" + "\t" + shutdownScriptName);
                pw.println ("delfile" + "\t" + notifierScriptName);
                pw.println ("delfile" + "\t" + etcDirStartScript);
                // On Linux the startup script is also linked into each run level.
                for (int level = 0; OS.isLinux() && level <= 6; level++)
                    pw.println ("delfile" + "\t" + "/etc/rc.d/rc" + level + ".d/S99PowerChute");
                pw.println ("delfile" + "\t" + appDir + File.separator + 
                "m11.cfg");
                pw.println ("delfile" + "\t" + appDir + File.separator + 
                "gui.cmd");
                pw.println ("delfile" + "\t" + appDir + File.separator + 
                "EventLog");
                pw.println ("delfile" + "\t" + appDir + File.separator + 
                "m11.apc");
                pw.println ("delfile" + "\t" + appDir + File.separator + 
                "pcns.pid");
                // The appDir copy of the startup script, which is distinct from etcDirStartScript.
                pw.println ("delfile" + "\t" + appDir + File.separator + 
                startScript);
            }
            pw.println (s);
        }
        // Closing the writer first flushes it, so temp is complete before it is copied over
        // uninstall.
        pw.close ();
        fout.close ();
        fin.close();
        FileSystem.copyFile(ucfPath + File.separator + "temp", 
            ucfPath + File.separator + "uninstall");
        FileSystem.removeFile(ucfPath + File.separator + 
        "temp"); 
    } catch (Exception e) {
        System.out.println("ERROR: " + e); 
        OmahaInstallLogger.
        debug("ERROR:" + e);
    }
    }

//  Put a daemon stop (and on AIX/HP-UX an inittab cleanup) in front of
//  the first line of the uninstall script.

    void setupUninstallScript() {
    // Rewrites the uninstall script in appDir through appDir/temp, placing shell lines ahead of
    // the line read from the original.
    File source = new File (appDir, 
        "uninstallPowerChutenetworkshutdown");
    File dest = new File (appDir, "temp");
    try {
        FileInputStream fin = new FileInputStream (source);
        FileOutputStream fout = new FileOutputStream (dest);
        PrintWriter pw = new PrintWriter (fout);
        BufferedReader br = 
            new BufferedReader(new InputStreamReader (fin));
        // Written back after the inserted block.
        String firstLine = br.readLine();
        // The stop command runs only if appDir/pcns.pid is readable when uninstalling.
        pw.println ("if [ -r \"" +
            appDir + File.separator + "pcns.pid\" ]");

// Write out the stuff we want to uninstall.  This shuts down the daemon
		
        pw.println ("then");
        pw.println (etcDirStartScript + " stop");
        pw.println ("fi");
        // On AIX and HP-UX, the uninstaller copies inittab to .bak2 and rebuilds it without lines
        // holding the marker text, which removes the entry appendInitTab added.
        if (isAix() || isHpUnix()) {
        pw.println ("cp " + inittabFile + " " +
            inittabFile + ".bak2");
        pw.println ("if [ -r " + inittabFile + ".bak2 ]");
        pw.println ("then");
        pw.println ("rm -f " + inittabFile);
        pw.println ("sed '/PowerChute network shutdown/d' " +
            inittabFile + ".bak2" + " > " + inittabFile);
        pw.println ("else");
        pw.println ("echo " + "\"Error writing" +
            inittabFile + ". Quitting.\"");
        pw.println ("fi");
        pw.println ("echo \"Loading uninstall program, " +
        "please wait.\"");
        }
        
// We are done writing stuff that we want to uninstall.
		
        pw.println (firstLine);
        pw.close ();
        fout.close ();
        fin.close ();
        FileSystem.copyFile(appDir + File.separator + "temp", 
            appDir + File.separator + 
            "uninstallPowerChutenetworkshutdown");
        FileSystem.removeFile(appDir + File.separator + 
        "temp"); 
    }  catch (Exception e) {
        System.out.println("ERROR: " + e); 
        OmahaInstallLogger.
        debug("ERROR:" + e);
    }
    }

    public String getName() { return "OmahaUnixPanel"; }
}
