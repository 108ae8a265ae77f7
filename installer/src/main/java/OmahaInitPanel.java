/*
 * Starts the wizard by loading the resource strings when constructed. On activation it either just
 * advances or, for a silent install, first reads the configuration file and writes it out to the
 * application directory. Any failure while reading or writing that configuration ends the JVM with
 * status 1.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.runtime.WindowsOS;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Loads the installer resources and, for a silent install, reads the
 * configuration file from the start directory.
 */
public class OmahaInitPanel  extends WizardPanel implements JExpressConstants {

    public OmahaInitPanel(PropertyList properties, Log newLog) {

        super(properties, newLog);
        // Runs at construction, ahead of any setActive call on this panel.
        OmahaResources.LoadResourceFile();

    }


    public void setActive(boolean active) {


        if (active)  {

           // Kept in a static field that silentInstall reads when writing the configuration, so
           // this assignment must come before that call.
           applicationDirectory = getPropertyList().getProperty("applicationDirectory","");
           if (OmahaInstallUtilities.isSilentInstall(getPropertyList()))
           {
                silentInstall();

                showNextPanel();
                return;
           }
           else
              showNextPanel();


        }

    return;
    }

    void silentInstall() {

        String configFileName = null;

        String startDirectory = getPropertyList().getProperty("startDirectory","");
        // With startDirectory "/inst" and "/" as separator the path is "/inst/m11.cfg"; a missing
        // startDirectory gives "/m11.cfg".
        configFileName = new StringBuffer(startDirectory).append(File.separator).append("m11.cfg").toString();

        try {
            OmahaResources.ReadConfigFile(configFileName);
            OmahaInstallLogger.debug("Using data from "+ configFileName);
            OmahaResources.writeConfigFile(applicationDirectory);



        } catch(FileNotFoundException fnf) {

            OmahaInstallLogger.debug("Can't find " + configFileName);
            System.out.println("Can't find " + configFileName);
            OmahaInstallLogger.debug(fnf.toString());
            System.out.println(fnf.toString());
            // Both handlers log, print and exit, so showNextPanel is reached only after a
            // successful read and write.
            System.exit(1);

        } catch (Exception e) {

            OmahaInstallLogger.debug("Silent Install ERROR: " + e);
            System.out.println("Silent Install ERROR: " + e);
            System.exit(1);

        }

    }


    public boolean isPreviousButtonEnabled() {
        return false;
    }

    public boolean isNextButtonEnabled() {
        return false;
    }


    static String  applicationDirectory;

    WindowsOS winOS;

}
