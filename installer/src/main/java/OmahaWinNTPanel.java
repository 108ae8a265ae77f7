import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.WindowsOS;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class OmahaWinNTPanel extends WizardPanel implements JExpressConstants {

	
	static String jvmHomeDir;
	static String jvmName;
	static String utilDirectory;
	static String applicationDirectory;
	JLabel hint1, hint2;
	static WindowsOS winOS;
	static String isSilentInstall;


/**
* Defines the panel in the wizard that installs the Windows NT service.
* @see WizardPanel#WizardPanel
* @param props The configuration property list.
* @param aLog The response log.
*/

    public OmahaWinNTPanel(PropertyList props, Log aLog) {
        super(props, aLog);
         // Set up a nice looking border around the whole panel.
        int padding = 20;
        EmptyBorder emptyBorder = new EmptyBorder(padding, padding, padding, 
				padding);
         // Set up the panel overall.
        Font style = new Font("Bold", Font.BOLD, 12);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(emptyBorder);
         // Make a new grid bag.
        GridBagControl.getDefaultConstraints().anchor = 
			GridBagConstraints.CENTER;
        GridBagConstraints g = GridBagControl.getDefaultConstraints();
        g.weightx = 1.0;
        g.fill = GridBagConstraints.HORIZONTAL;
        GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;
        JPanel entry = new JPanel();
        GridBagControl entryControl = new GridBagControl(entry);
         // Build the panel...
        entryControl.addVerticalSpace();
        hint1 = new JLabel(OmahaResources.WinNTPanelMsg);
		hint1.setFont(style);
 		entryControl.addCentered(hint1);
 		 // Add some space.
        entryControl.addVerticalSpace(); 
        hint2 = new JLabel("                                                        "); 
		hint2.setFont(style);
  		entryControl.addCentered(hint2);
         // Add some space.
        entryControl.addVerticalSpace(); 
        add(entry);
     }


    public void setActive(boolean active) {
    if (active) {

//  Initialize the message and only when all of the nt service stuff is
//  done, then go to the next panel

        hint1.setText(OmahaResources.WinNTInstallingServiceMsg);
        hint2.setText("");

//  Let's do it!

        if (installOnWindows())
            showNextPanel();
        }
    }

//  Make sure all variables are set correctly, and then build the NT
//  Service.  False, with the error shown, if that failed.
	
	
	boolean installOnWindows () {

	winOS = new WindowsOS();
	applicationDirectory = getPropertyList().
        getProperty("applicationDirectory", "");
	String key;
	try {
		// The result is discarded; only an UnknownHostException matters, sending control to the
		// catch and skipping the whole service setup.
		InetAddress.getLocalHost().getHostAddress();		
		File gcmdf = new File(applicationDirectory, "gui.cmd");
		// Opened to append, so each run adds one more start line to gui.cmd.
		FileOutputStream gcmdfs = 
			new FileOutputStream(gcmdf.getPath(), true);
		PrintWriter gp = new PrintWriter(gcmdfs);
		 // Replace the install path in the silentInstall.ini  
		String from = applicationDirectory + File.separator + 
														"silentInstall.ini";
		 // Double each separator in this path
		String usablePath = doubleSlashes(applicationDirectory);
		 // Change GSUB_INSTALL_PATH with our percolation...
		OmahaInstallUtilities.
        replaceString(from, "GSUB_INSTALL_PATH", 
        usablePath);
		gp.println("start http://127.0.0.1:" + OmahaResources.PowerChutePortNumDefaultValue);
		gp.close();
		gcmdfs.close();
		
		jvmHomeDir = System.getProperty("java.home");
		
		jvmName = jvmHomeDir + File.separator + "bin" + 
                                         File.separator + "jre.exe";
		utilDirectory = applicationDirectory + File.separator + "JExpress"; 
		winOS.getAncientShortPath(applicationDirectory);

		
		// The relative .\lib paths rely on the service starting in the application directory.
		String classpath = " -cp .\\lib\\m11.jar;.\\lib\\collections.jar;.\\lib\\ds.jar;.\\lib\\jsdk.jar com.meldevo.m11.arch.application.Application";
		// Any earlier service is removed first; the 8 second pause gives it time to go before
		// reinstalling under the same name.
		Exec.runCommand(winOS.getAncientShortPath(applicationDirectory) + 
			File.separator +
		 	"pcns.exe -remove", ".");
  		Thread.sleep(8000);
		Exec.runCommand(winOS.getAncientShortPath(applicationDirectory) + 
            File.separator + "pcns.exe -install", ".");
		key = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services";
		String service = "PowerChuteNetShut";
		String subKey = key + "\\" + service;
		subKey = subKey + "\\" + "Parameters";
// Put in registry keys...
	    	boolean success = winOS.replaceWindowsRegistry(subKey, 
			"AppDirectory", applicationDirectory);
	    	if (!success)
				OmahaInstallLogger.debug("registry key NOT added:"
				+ applicationDirectory);
	    	success = winOS.replaceWindowsRegistry(subKey, 
			"Application", jvmName);
	    	if (!success)
				OmahaInstallLogger.debug("registry key NOT added:"
				+ jvmName);
	    	success = winOS.replaceWindowsRegistry(subKey, 
			"AppParameters", classpath);
	    	if (!success)
				OmahaInstallLogger.debug("registry key NOT added:"
				+ classpath);
	    	// The service is started only after the registry values it reads are written.
	    	Exec.runCommand("net start PowerChuteNetShut", ".");
            setUninstall();
            setupCleanRegistry(key, service);


//  Offer to display the release notes
            if (!OmahaInstallUtilities.isSilentInstall(getPropertyList())) {
	            if (ask(OmahaResources.WinNTReadNotesNowMsg,
                        OmahaResources.WinNTReadNotesTitle,
                        OmahaResources.WinNTYesLabel,
                        OmahaResources.WinNTNoLabel)) {
	                String readNotes = winOS.getAncientShortPath(
                    applicationDirectory) + File.separator  + "relnotes.htm";
                    try {
	    	            Exec.runCommand("start file://" +
					    readNotes, ".");
                    } catch (Exception e) {
	    	            System.out.println("ERROR: " + e); 
                    }
	            }
            }
	} catch (Exception e) {
		// Any failure above ends the whole setup, and the panel stops there showing the error;
		// the release-notes offer is skipped too.
		OmahaInstallLogger.debug("Error in creating Omaha.cfg");
		hint2.setText("ERROR: " + e);
		return false;
	}
	return true;

	}

// =================
//	UNINSTALL
// =================

// Add the service removal and the PowerChute files to the uninstall log

    static void setUninstall() {
	    File source = new File (utilDirectory, "uninstall");
	    File dest = new File (utilDirectory, "temp");
	    String searchString = "delmanifest";
	    String s;
	    try {
	        FileInputStream fin = new FileInputStream (source);
	        FileOutputStream fout = new FileOutputStream (dest);
	        PrintWriter pw = new PrintWriter (fout);
		    BufferedReader br = new BufferedReader
                ((new InputStreamReader (fin)));
		    while ((s = br.readLine()) != null) {
		        if (s.indexOf(searchString) != -1) {
			        // This line, with no delfile prefix, names a command and argument for the
			        // uninstaller to run before the manifest is handled.
			        pw.println (applicationDirectory + File.separator + "pcns.exe" + 
                    "\t" + "-remove");
			        pw.println ("delfile" + "\t" + applicationDirectory + 
                    File.separator + "m11.cfg");
			        pw.println ("delfile" + "\t" + applicationDirectory + 
                    File.separator + "gui.cmd");
			        pw.println ("delfile" + "\t" + applicationDirectory + 
                    File.separator + "EventLog");
			        pw.println ("delfile"+ "\t" + applicationDirectory + 
                    File.separator + "m11.apc");
		        }
		        pw.println (s);
		    }
		    pw.close ();
		    fout.close ();
		    fin.close ();
		    FileSystem.copyFile(utilDirectory + File.separator + "temp", 
                utilDirectory + File.separator + "uninstall");
		    FileSystem.removeFile(utilDirectory + File.separator + 
                "temp"); 
	    } catch (Exception e) {
	        OmahaInstallLogger.
            debug("ERROR:" + e);
	    }
    }

// Append a registry delete directive for the service to the specreg file
    static void setupCleanRegistry(String key ,String service) {
	    File dest = new File (utilDirectory, "specreg");
	    try {
		    // Opened to append, so earlier entries in specreg are kept.
		    FileOutputStream destFile = new FileOutputStream (dest.getPath(), true);
		    PrintWriter pw = new PrintWriter(destFile);
		    pw.println("delete " + key + " " + service);
		    pw.close();
		    destFile.close();
	    } catch (Exception e) {
	    }
    }
    
// Double each path separator in the given path
    static String doubleSlashes(String origPath) {
		// An empty path or one made only of separators has no first token, and nextToken throws. A
		// leading separator is dropped.
		String twoslashes = File.separator + File.separator;
		StringTokenizer parsed = new StringTokenizer(origPath, File.separator);
		StringBuffer newPath = new StringBuffer();
		newPath.append(parsed.nextToken());
		while (parsed.hasMoreTokens()) {
			newPath.append(twoslashes + parsed.nextToken());
		}
		return newPath.toString();
	} 
	
    public String getName() { return "OmahaWinNTPanel"; }

}
