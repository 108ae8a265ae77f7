/*
 * Checks the connection settings gathered by earlier wizard panels before the install may
 * continue. On activation setActive reloads the six values from the shared property list with
 * getDefaultFields. It then requires each value to be non-blank with allFieldsFilledIn, and checks
 * formats with validateDefaultFields, whose validIP, validPort and validPhrase helpers store the
 * two failure lines in errorMsg and errorMsg2. On success the wizard moves straight to the next
 * panel; on failure the four labels show the message and retry text, and the Previous button is
 * re-enabled. The lastPanel property is read and written here to steer navigation.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class OmahaCheckPanel  extends WizardPanel implements JExpressConstants {

    /**
     * Builds four stacked labels in a GridBag sub-panel and keeps them in fields because setActive
     * rewrites their text on each visit.
     */
    public OmahaCheckPanel(PropertyList properties, Log newLog) {

        super(properties, newLog);


        EmptyBorder     border    = new EmptyBorder( 20, 20, 20, 20 );
        Font        boldFont      = new Font("Bold", Font.BOLD, 12);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(border);



        // Create a container to hold our fields rather than putting them
        // directly in us so that we can freely mess with their (layout) manager.
        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
        // getDefaultConstraints() returns the shared defaults, so these settings reach every panel.
        GridBagConstraints constraints = GridBagControl.getDefaultConstraints();
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;
        JPanel checkPanel = new JPanel();
        GridBagControl c = new GridBagControl(checkPanel);

        c.addVerticalSpace();
        hint1 = new JLabel(OmahaResources.CheckPanelMsg);
        c.add(hint1);

        c.addVerticalSpace();
        hint2 = new JLabel(OmahaResources.PleaseWaitMsg);
        c.add(hint2);

        c.addVerticalSpace();
        hint3 = new JLabel("                                                            ");
        c.add(hint3);

        c.addVerticalSpace();
        hint4 = new JLabel("                                                             ");
        c.add(hint4);

        c.addVerticalSpace();
        add(checkPanel);

    }
    public String getName() {
        return("OmahaCheckPanel");
    }
    public void setActive(boolean active) {

       // Arriving right after OmahaRegisterAdapterPanel, the panel records itself as lastPanel and
       // jumps to OmahaDefaultPanel without validating; this branch runs whether active is true or
       // false.
       if ("OmahaRegisterAdapterPanel".compareTo(getPropertyList().getProperty("lastPanel",""))==0) {
                getPropertyList().setProperty("lastPanel","OmahaCheckPanel");
                showPanel("OmahaDefaultPanel");
       } else {

        if (active)  {

                // Stored before validation; a failing validPhrase overwrites it with
                // OmahaSecurityPanel.
                getPropertyList().setProperty("lastPanel","OmahaCheckPanel");

                hint1.setText(OmahaResources.CheckPanelMsg);
                hint2.setText(OmahaResources.PleaseWaitMsg);

                hint3.setText("                                                            ");
                hint4.setText("                                                            ");


                // Must run before the checks, because until then the six fields hold the property
                // key names rather than the entered values.
                getDefaultFields();
                errorMsg = OmahaResources.EmptyFieldErrorMsg;
                errorMsg2 = "";


                // allFieldsFilledIn runs first, so an empty field is reported with the empty
                // field message and a blank errorMsg2 before any format check.
                if (!allFieldsFilledIn() || !validateDefaultFields()) {

                // isPreviousButtonEnabled reports false, so the button is re-enabled here by hand
                // to let the user go back and correct the values.
                getPreviousButton().setEnabled(true);
                hint1.setText(errorMsg);
                hint2.setText(errorMsg2);
                hint3.setText(OmahaResources.RetryMsg01);
                hint4.setText(OmahaResources.RetryMsg02);

                }
                else
                {

                showNextPanel();
                }

       }
       }

        // Leaving the panel restores the waiting text, so a stale error is not shown on the next
        // visit.
        if (!active) {
                hint1.setText(OmahaResources.CheckPanelMsg);
                hint2.setText(OmahaResources.PleaseWaitMsg);

                hint3.setText("                                                            ");
                hint4.setText("                                                            ");

        }

    }


    /**
     * Checks run in the order IP, card port, phrase, HTTP port and stop at the first failure, so
     * errorMsg and errorMsg2 describe only that failure; a bad IP is reported even when the phrase
     * is also too short.
     */
    boolean validateDefaultFields() {

        if ( validIP(CardIP)
                && validPort(CardPort)
                && validPhrase(MD5Phrase)
                && validPort(HTTPport)  ) {
                return true;

        } else {
                return false;
        }
    }

    /**
     * Uses the literal property keys rather than the fields, so the result does not depend on
     * whether getDefaultFields has run.
     */
    boolean allFieldsFilledIn() {

        if ( fieldFilledIn("cardIP")
                && fieldFilledIn("cardPort")
                && fieldFilledIn("httpPort")
                && fieldFilledIn("username")
                && fieldFilledIn("password")
                && fieldFilledIn("MD5phrase")
           ) {
                return true;

        } else {
                return false;
        }

    }

    boolean fieldFilledIn(String tag) {

        // A value made only of spaces counts as empty because of trim; a missing key falls back to
        // "".
        if (getPropertyList().getProperty(tag,"").trim().length() > 0) {
                return true;

        } else {
                return false;
        }

    }


    void getDefaultFields() {

        CardIP = getPropertyList().getProperty("cardIP","");
        CardPort = getPropertyList().getProperty("cardPort","");
        HTTPport = getPropertyList().getProperty("httpPort","");
        MD5Phrase = getPropertyList().getProperty("MD5phrase","");
        UserName = getPropertyList().getProperty("username","");
        PassWord = getPropertyList().getProperty("password","");
    }

    /**
     * InetAddress.getByName accepts a literal address or a host name that resolves, so a name
     * lookup may happen here; an empty value does not reach this point because allFieldsFilledIn
     * fails first.
     */
    boolean validIP( String inputIP) {
        boolean retcode = true;
        try {
            InetAddress.getByName(inputIP);
        } catch (UnknownHostException e) {
            errorMsg = new StringBuffer(inputIP).append(" ").append(OmahaResources.InvalidIPMsg01).toString();
            errorMsg2 = OmahaResources.InvalidIPMsg02;
            OmahaInstallLogger.debug(errorMsg);
            retcode = false;
        }
        return retcode;
    }

    boolean validPort( String port) {
        boolean retcode = true;
        try {
            // parseInt does not trim, so " 80" throws and is rejected even though fieldFilledIn
            // accepted it; "0" and "65536" fail the range test, and "8080" passes.
            int portNum = Integer.parseInt(port);
            if (portNum < 1 || portNum > 65535) {
                retcode = false;
            }
        } catch (NumberFormatException nfe) {
            retcode = false;
        }
        if (!retcode) {
            errorMsg = new StringBuffer(port).append(" ").append(OmahaResources.InvalidPortMsg01).toString();
            errorMsg2 = OmahaResources.InvalidPortMsg02;
            OmahaInstallLogger.debug(errorMsg);
        }
        return retcode;
    }

    boolean validPhrase(String phrase) {

        boolean retcode = true;
        // Accepts 15 to 32 characters inclusive: 14 gives the too-short message, 33 the too-long
        // one, and 20 passes.
        if ( phrase.length() < 15 ) {
            retcode = false;
            errorMsg2 = OmahaResources.PhraseTooShortMsg;
        }
        if (phrase.length() > 32) {
            retcode = false;
            errorMsg2 = OmahaResources.PhraseTooLongMsg;
        }

        if (!retcode) {
            errorMsg = OmahaResources.PhraseInvalidMsg;
            OmahaInstallLogger.debug(errorMsg);
            // Replaces the OmahaCheckPanel value that setActive stored just before validation.
            getPropertyList().setProperty("lastPanel","OmahaSecurityPanel");
        }

        return retcode;

    }


    /**
     * Both buttons report disabled; setActive either advances by itself or re-enables Previous on
     * failure.
     */
    public boolean isPreviousButtonEnabled() {
        return false;
    }

    public boolean isNextButtonEnabled() {
        return false;
    }

    void saveRegistration() {

                String appDir = getPropertyList().getProperty("applicationDirectory","");
                if (appDir != null)
                {
                    PropertyList omahaProperties   = new PropertyList();

                    addProperty(omahaProperties, CardIP);
                    addProperty(omahaProperties, CardPort);
                    addProperty(omahaProperties, UserName);
                    addProperty(omahaProperties, PassWord);
                    addProperty(omahaProperties, MD5Phrase);
                    addProperty(omahaProperties, HTTPport);

                }
    }

    void addProperty(PropertyList properties, String name) {
        properties.setProperty( name, getPropertyList().getProperty(name, "") );
    }

    /**
     * Start out holding the property key names; getDefaultFields overwrites each with the value
     * stored under that key, and the validators read them after that.
     */
    String CardIP = "cardIP";
    String CardPort = "cardPort";
    String UserName = "username";
    String PassWord = "password";
    String MD5Phrase = "MD5phrase";
    String HTTPport = "httpPort";

    /**
     * First line of the failure message; any failing validator replaces it, and setActive resets
     * it to the empty-field message before each check.
     */
    String errorMsg = OmahaResources.EmptyFieldErrorMsg;
    String errorMsg2 = "";
    JLabel hint1;
    JLabel hint2;
    JLabel hint3;
    JLabel hint4;
}
