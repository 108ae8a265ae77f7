/*
 * Registers the installed product as an event source with the Windows event log and arranges for
 * that registration to be undone at uninstall. On activation setActive shows a status message,
 * calls registerForEventLogging and advances to the next panel. registerForEventLogging writes two
 * registry values through WindowsOS. It then appends a delete line to the specreg file with
 * setupCleanRegistry and inserts a delfile line into the uninstall script with setUninstall. Those
 * static helpers read the static utilDirectory and applicationDirectory fields, which
 * registerForEventLogging sets first, so they depend on it having run.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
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
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class OmahaNTEventLoggerPanel  extends WizardPanel implements JExpressConstants {

    public OmahaNTEventLoggerPanel(PropertyList properties, Log newLog) {

        super(properties, newLog);


        EmptyBorder     border    = new EmptyBorder( 20, 20, 20, 20 );
        Font        boldFont      = new Font("Bold", Font.BOLD, 12);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(border);



        // Create a container to hold our fields rather than putting them
        // directly in us so that we can freely mess with their (layout) manager.
        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
        GridBagConstraints constraints = GridBagControl.getDefaultConstraints();
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;
        JPanel loggerPanel = new JPanel();
        GridBagControl c = new GridBagControl(loggerPanel);

        c.addVerticalSpace();

        hint1 = new JLabel("Registering with Windows NT Event Viewer");
        hint1.setFont(boldFont);
        c.addCentered(hint1);

        c.addVerticalSpace();
        hint2 = new JLabel("                                                        ");
        hint2.setFont(boldFont);
        c.addCentered(hint2);

        c.addVerticalSpace();

        add(loggerPanel);

    }

    public String getName() {
        return("OmahaNTEventLoggerPanel");
    }
    public void setActive(boolean active) {

       // Work happens only on activation; deactivation leaves the labels as they are.
       if (active)  {
                hint1.setText(OmahaResources.WinNTInstallingServiceMsg);
                hint2.setText("");
                registerForEventLogging();
                showNextPanel();
       }
    }


    void registerForEventLogging() {
        String serviceKey = "";
        String serviceName = "";
        String serviceKeyValue = "";
        String serviceKeyvalueType = "";
        String compDir = "";
        String messageFile = "";
        int typesSupported = 7;
        winOS = new WindowsOS();
        applicationDirectory = getPropertyList().getProperty("applicationDirectory","");
        // Both uninstall support files, uninstall and specreg, are looked up in the JExpress
        // folder under the application directory.
        utilDirectory = new StringBuffer(applicationDirectory).append(File.separator).append("JExpress").toString();

                // Any exception in these steps is caught below and only logged, so setActive still
                // calls showNextPanel.
                try {

                    serviceKey = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\EventLog\\Application";
                    serviceName = "PowerChuteNetShut";

                    // The EventLog Application key with the service name appended; both registry
                    // values are written under this key.
                    serviceKeyValue = new StringBuffer(serviceKey).append("\\").append(serviceName).toString();
                    serviceKeyvalueType = "EventMessageFile";

                    // regKey is used only to name the value in the log message if the registry
                    // write fails.
                    String regKey = new StringBuffer(serviceKeyValue).append("\\").append(serviceKeyvalueType).toString();

                    compDir = new StringBuffer(applicationDirectory).append(File.separator).append("COMP").toString();
                    String entryName  = "PCNSmsgs.dll";
                    typesSupported = 7;

                    // With applicationDirectory C:\App this is C:\App\COMP\systemlogger\ followed
                    // by the DLL name.
                    messageFile = new StringBuffer(compDir).append(File.separator).append("systemlogger").append(File.separator).append(entryName).toString();
                    // A failed write is only logged, so the second value and the uninstall entries
                    // are still attempted.
                    if (!winOS.addWindowsRegistry(serviceKeyValue, serviceKeyvalueType, messageFile)) {
                        OmahaInstallLogger.debug("registry key NOT added:"+regKey);
                    }



                    serviceKeyvalueType = "TypesSupported";
                    regKey = new StringBuffer(serviceKeyValue).append("\\").append(serviceKeyvalueType).toString();

                    // TypesSupported is passed as an Integer, unlike the string path written
                    // above.
                    if (!winOS.addWindowsRegistry(serviceKeyValue, serviceKeyvalueType, new Integer(typesSupported)))  {
                        OmahaInstallLogger.debug("registry key NOT added:"+regKey);
                    }


                    // Add the unregistering to UNINSTALL;
                    setupCleanRegistry(serviceKey, serviceName);
                    setUninstall();

                } catch (Exception e) {
                    OmahaInstallLogger.debug("Error in creating Omaha.cfg");
                }
    }


    static void setUninstall() {

        // Insert a delfile line for the EventLog directory before every delmanifest line
        File file = new File(utilDirectory, "uninstall");
        File tmpFile = new File(utilDirectory, "temp");
        String delmanifest = "delmanifest";
        String delLine = "";
        try {
            FileInputStream fi = new FileInputStream(file);
            FileOutputStream fo = new FileOutputStream(tmpFile);
            PrintWriter pw = new PrintWriter(fo);
            BufferedReader br = new BufferedReader(new InputStreamReader(fi));

            String line;
            while ((line = br.readLine()) != null) {
                // A file with no delmanifest line is rewritten unchanged; running this twice adds
                // a second delfile line before each delmanifest line, because existing lines are
                // not checked.
                if (line.indexOf(delmanifest) != -1) {
                    delLine = new StringBuffer("delfile\t").append(applicationDirectory).append(File.separator).append("EventLog").toString();
                    pw.println(delLine);
                }
                pw.println(line);
            }

            pw.close();
            fo.close();
            fi.close();


            // The paths are rebuilt from utilDirectory and the same names used for file and
            // tmpFile; the temporary copy then replaces the uninstall file.
            FileSystem.copyFile(new StringBuffer(utilDirectory).append(File.separator).append("temp").toString(),
                                new StringBuffer(utilDirectory).append(File.separator).append("uninstall").toString());
            FileSystem.removeFile(new StringBuffer(utilDirectory).append(File.separator).append("temp").toString());
        } catch (Exception e) {
            OmahaInstallLogger.debug("ERROR:" + e);
        }
    }


    static void setupCleanRegistry(String serviceKey, String serviceName) {

        File file = new File(utilDirectory, "specreg");
        try {
            // Opened in append mode, so each call adds one more "delete <key> <name>" line and
            // creates specreg if it is absent; any failure is ignored.
            FileOutputStream fo = new FileOutputStream(file.getPath(), true);
            PrintWriter pw = new PrintWriter(fo);
            pw.println( new StringBuffer().append("delete").append(" ").append(serviceKey).append(" ").append(serviceName));
            pw.close();
            fo.close();
        } catch (Exception e) {
        }
    }



    /**
     * Splits on the separator without keeping it, so empty parts vanish: with "\" as separator,
     * C:\a\b becomes C:\\a\\b, a leading or trailing separator is dropped, and an empty string
     * throws NoSuchElementException at the first nextToken.
     */
    static String doubleSlashes(String dirName) {

        String separator  = new StringBuffer(File.separator).append(File.separator).toString();
        StringTokenizer st = new StringTokenizer(dirName, File.separator);
        StringBuffer transDir = new StringBuffer();

        transDir.append(st.nextToken());
        while (st.hasMoreTokens()) {
            transDir.append(new StringBuffer(separator).append(st.nextToken()).toString());
        }
        return transDir.toString();

    }

    /**
     * Copies one key from this panel's property list into the given list, writing "" when the key
     * is absent.
     */
    void addProperty(PropertyList properties, String name) {
        properties.setProperty( name, getPropertyList().getProperty(name, "") );
    }

    static String jvmHomeDir;
    static String jvmName;
    static String utilDirectory;
    static String applicationDirectory;


    JLabel hint1;
    JLabel hint2;

    /**
     * Replaced with a new WindowsOS on every registerForEventLogging call.
     */
    static WindowsOS winOS;

    static String isSilentInstall;

}
