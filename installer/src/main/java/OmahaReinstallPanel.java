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
import java.io.InputStreamReader;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class OmahaReinstallPanel extends WizardPanel implements JExpressConstants
{

   static WindowsOS winOS;

   // wizard panel components
   JLabel hint1;
   JLabel hint2;

   // Constructor
    public OmahaReinstallPanel( PropertyList properties, Log log ) 
    {
        super( properties, log );

        // set space around panel
        int vspace = 20;
        EmptyBorder eb = new EmptyBorder( vspace, vspace, vspace, vspace );
        
        // create bold font
        Font hintFont = new Font( "Bold", Font.BOLD, 12 );

        // layout panel
        setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
        setBorder( eb );

        // We'll use this gridbagconstrains for our components
        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
        GridBagConstraints c = GridBagControl.getDefaultConstraints();
        c.weightx = 1.0D;
        c.fill = GridBagConstraints.HORIZONTAL;
        GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;

        JPanel midPanel = new JPanel();

        GridBagControl gc = new GridBagControl( midPanel );

        gc.addVerticalSpace();

        hint1 = new JLabel( OmahaResources.ReinstallPanelMsg );
        hint1.setFont( hintFont );
        gc.addCentered( hint1 );

        gc.addVerticalSpace();

        hint2 = new JLabel( OmahaResources.ReinstallPanelPleaseWaitMsg );
        hint2.setFont( hintFont );
        gc.addCentered( hint2 );
        
        gc.addVerticalSpace();
        
        // Add our components
        add( midPanel );
    }


    // Specify whether the previous button should be enabled or not.
    public boolean isPreviousButtonEnabled() 
    {
        // Both navigation buttons stay disabled, so the panel moves on only through showPanel or
        // showNextPanel in setActive.
        return false;
    }

    // Specify wheither the next button should be enabled or not.
    public boolean isNextButtonEnabled() 
    {
        return false;
    }


    // when user (or another panel) makes this panel active
    public void setActive( boolean on )
    {
        if ( on )
        {
            // Check to see if this is windows, unix, or netware
            if ( isWindows() )
            {
                // Created here because cleanWindows relies on this static field, which is set only
                // on Windows.
                winOS = new WindowsOS();
                cleanWindows();
            }

            if ( isUnix() )
            {
                cleanUnix();
            }

            // Anything that is neither Windows nor Unix is treated as NetWare.
            if ( !isUnix() && !isWindows() )
            {
                cleanNetWare();
            }


            // Silent installs jump straight to the adapter registration panel instead of the next
            // panel in order.
            if ( OmahaInstallUtilities.isSilentInstall(getPropertyList()) )
            {
                showPanel( "OmahaRegisterAdapterPanel" );
            }
            else 
            {
                showNextPanel ();
            }
        }
        else
        {
            // Shown when the panel is left, so the labels read as a retry prompt if the user comes
            // back to it.
            hint1.setText( OmahaResources.RetryMsg01 );
            hint2.setText( OmahaResources.RetryMsg02 );
        }
    }

    /**
     * Get PCNS home directory from the autoexec.ncf file 
     */
    static String getPCNSHomeDir()
    {
        final File file = new File("SYS:\\System\\autoexec.ncf");  
        final String searchText =  "APCPCNS";
        String pcnsHome = null;
        
        // Open up autoexec.ncf and read through the file looking for
        // a line with 'APCPCNS' in it.  If one is found, 'parse' for the
        // directory part of the path.
        try
        {
            FileInputStream fs = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(fs));
            String s = null;
            while ((s = br.readLine()) != null) 
            {
                // The match ignores case only on the file side; the search text is already upper
                // case, so "apcpcns" and "APCPCNS" both match.
                if ( s.toUpperCase().indexOf(searchText) != -1 )
                {
                      char[] lineChars = s.trim().toCharArray();
                      // Make sure we are not commented out
                      if( lineChars[0] != '#' && lineChars[0] != ';')
                      {
                        // Get the home dir for pcns
                        int slashPos = s.lastIndexOf("\\");
                        // Keeps everything before the last backslash on the line, so a load line
                        // ending in "\PCNS.NLM" yields its directory; a later matching line
                        // overwrites an earlier one, so the last active entry wins. A line with
                        // no backslash names no directory.
                        if (slashPos != -1)
                            pcnsHome = s.substring(0,slashPos);
                        OmahaInstallLogger.debug( "Found Line: " + s );
                      } 
                }
            }
            br.close();
        } 
        catch(Exception e) 
        {
            OmahaInstallLogger.debug( "Error: " + e );
            // Returns whatever was found before the error, which is null if the file could not be
            // opened.
            return pcnsHome;
        } 
        // Return the home dir, which may be null
        return pcnsHome;
    }


   /**
    * Look for active PCNS entries in the autoexec.ncf file; the
    * commented-out form of each entry is built but not written back
    */
   static void removeAllPCNSEntries()
   {
       final File file = new File("SYS:\\System\\autoexec.ncf");
       final String searchText =  "APCPCNS";
       String tmp = null;
       
       // Open up autoexec.ncf and read through the file looking for
       // a line with 'APCPCNS' in it.  If one is found, build the
       // commented-out line.
       try
       {
           FileInputStream fs = new FileInputStream(file);
           BufferedReader br = new BufferedReader(new InputStreamReader(fs));
           String s = null;
           while ((s = br.readLine()) != null) 
           {
               if ( s.toUpperCase().indexOf(searchText) != -1 )
               {
                     char[] lineChars = s.trim().toCharArray();
                     // Make sure we are not commented out
                     if( lineChars[0] != '#' && lineChars[0] != ';' )
                     {
                        tmp = "#" + s;
                     } 
               }
           }
           br.close();
       }
       catch(Exception e) 
       {
           OmahaInstallLogger.debug("Error: " + e);
       } 
   }


    /**
     * Clean out NetWare file system
     */
    void cleanNetWare()
    {
        String pcnsHome = getPCNSHomeDir();

        // Null means autoexec.ncf had no active entry or could not be read, so there is nothing to
        // clean.
        if ( pcnsHome != null ) // if previous version of pcns
        {
            File pcnsDestDir = new File(pcnsHome);
            if ( pcnsDestDir.exists() )
            {
                String eventLog = (new File(pcnsDestDir.toString(), "EventLog")).toString();

                // Attempt remove a pcns file
                if ( FileSystem.removeFile(eventLog) )
                {
                    OmahaInstallLogger.debug( "removing PowerChute files..." );

                    // Remove all pcns entries from autoexec.ncf
                    removeAllPCNSEntries();

                    // Remove all files from pcns home
                    FileSystem.removeDirectoryContents(pcnsDestDir);

                    // Remove pcns home directory 
                    FileSystem.removeDirectory(pcnsDestDir);
                }
                else if ( OmahaInstallUtilities.isSilentInstall(getPropertyList()) )
                {
                   OmahaInstallLogger.debug( OmahaResources.StopPowerChuteFirstMsg01 );
                   System.exit(1);
                }
                else
                {
                    // Ask the user to stop PowerChute
                    note ( OmahaResources.StopPowerChuteFirstMsg01 );
                    // Exit this install
                    System.exit(0);
                }
            }
        }
    }


    /**
     * Clean out Unix file system
     */
    void cleanUnix()
    {
        String install_dir = "/etc/"; 	// default service path
        String pcns_service = "S99PowerChute";	// syslinkFile for PowerChute

        try
        {
           // build appropriate service path
           if ( isSolaris() ) install_dir = "/etc/rc2.d/";
           // Solaris and Linux only change the directory, while AIX and HP-UX only change the file
           // name, so on those two the default "/etc/" directory is kept.
           if ( isLinux() )  install_dir = "/etc/rc.d/rc2.d/";
           if ( isAix() ||
                isHpUnix() ) pcns_service = "rc.APCpcns"; 

           // check to see if an old pcns is installed
           File service_name = new File(install_dir,pcns_service);
           // Both checks are needed: the service file must exist and must hold an active
           // INSTALLPATH entry before the install is stopped.
           if (service_name.exists() &&
               getPCNSHomeDirUnix(service_name.toString()) != null)
           {
              if ( OmahaInstallUtilities.isSilentInstall(getPropertyList()) )
              {
                 OmahaInstallLogger.debug( OmahaResources.StopPowerChuteFirstMsg02 );
                 // Silent installs cannot show a dialog, so the message goes to the log and the
                 // process exits with status 1, as a failed install.
                 System.exit(1);
              }
              else
              {
                 note(OmahaResources.StopPowerChuteFirstMsg02);
                 System.exit(0);
              }
           }
        } catch (Exception e)
        {  OmahaInstallLogger.debug(e.toString());
        }
    }


    /*****************************************************************/
    /*                                                               */
    /*      Find the pcnsHome on a Unix system by reading it from    */
    /*      the PowerChute service file                              */
    /*                                                               */
    /*****************************************************************/
    static String getPCNSHomeDirUnix(String service_path)
    {
        File file = new File(service_path);

        String searchText = "INSTALLPATH=";

        String pcnsHome = null;

        try
        {
            FileInputStream fs = new FileInputStream(file);

            BufferedReader br = new BufferedReader(new InputStreamReader(fs));

            String s = null;

            while ((s = br.readLine()) != null) {
                // Upper-casing the line lets "installpath=" match the upper-case search text.
                if (s.toUpperCase().indexOf(searchText) != -1) {
                    char[] lineChars = s.trim().toCharArray();
                    if (lineChars[0] != '#' && lineChars[0] != ';') {
                        // Get the home dir for pcns
                        int quotePos1 = s.indexOf("\"");
                        int quotePos2 = s.lastIndexOf("\"");
                        // The slice runs between the first double quote and the last one; a line
                        // with INSTALLPATH= but no quotes ends in the catch, returning the value
                        // found so far.
                        pcnsHome = s.substring(quotePos1 + 1, quotePos2);

                        OmahaInstallLogger.debug("Found pcns Home: " + pcnsHome);
                    }
                }
            }
            br.close();
            return (pcnsHome);
        }

        catch (Exception e) {
            OmahaInstallLogger.debug("Error: " + e);

            return pcnsHome;
        }
    }

    /**
     * Remove a previous pcns installation found in the Windows registry
     */
    void cleanWindows() {

        final String Services_Key =
            "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\PowerChuteNetShut";
        final String Parms_Key =
            "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\PowerChuteNetShut\\Parameters";
        final String Registry_App_Name = "ImagePath";
        final String AppDirectory = "AppDirectory";

        String uninstall_app;
        String old_app_name;
        String old_app_path;
        String old_app_exec;

        // determine if prior version of pcns exists
        old_app_name = winOS.queryWindowsRegistry(Services_Key, Registry_App_Name);
        old_app_path = winOS.queryWindowsRegistry(Parms_Key, AppDirectory);

        // A missing ImagePath value means no previous service is registered, so nothing is
        // removed.
        if (old_app_name != null) {
            try {
                // ask user whether to abort the reinstall
                if (!OmahaInstallUtilities.isSilentInstall(getPropertyList()))
                {
                    // A true answer means the abort label was chosen; silent installs skip the
                    // question and always continue with removal.
                    if (ask(OmahaResources.PreviousVersionDetectedMsg,
                            OmahaResources.PreviousVersionDetectedTitle,
                            OmahaResources.ReinstallAbortlabel, OmahaResources.ReinstallContinueLabel)) {
                        // cancel the install
                        cancel();
                    }
                }

                // stop pcns service
                Exec.launchCommand( "net stop PowerChuteNetShut", "." );
                    
                // delete service from memory
                old_app_exec = winOS.getAncientShortPath(old_app_path)
                    + File.separator
                    + "pcns.exe -remove";
                Exec.runCommand( old_app_exec, "." );

                // Get the home dir for pcns
                String appHome = winOS.getAncientShortPath(old_app_path);

                // remove prior pcns JExpress specific files
                old_app_path = appHome + File.separator + "JExpress";
                uninstall_app =
                    winOS.getAncientShortPath(old_app_path)
                        + "\\"
                        + "WinCmds.exe programsMenu specmenu";
		
                Exec.runCommand( uninstall_app, "." );
                // Unlike the call above, this path is not shortened, and it uses File.separator
                // rather than a literal backslash.
                uninstall_app =
                    old_app_path
                        + File.separator
                        + "WinCmds.exe registry specreg";
                Exec.runCommand( uninstall_app, "." );

                // remove all files from pcns home
                FileSystem.removeDirectoryContents(appHome);

                // remove pcns home directory
                FileSystem.removeDirectory(appHome);

            } catch (Exception e) {
                OmahaInstallLogger.debug(e.toString());
            }
        }
    }
}
