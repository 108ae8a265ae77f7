/*
 * Shows the form where the card IP address, card port and HTTP port are typed, and passes the
 * entries to later panels through the shared property list. The constructor builds a bold title
 * and three labelled text fields on one GridBag sub-panel; the port fields start with resource
 * defaults, while the IP field starts empty. setActive records this panel as lastPanel on every
 * call and refills the fields from configuration values when useConfigFileValues is set. On
 * deactivation it writes the three texts under cardIP, cardPort and httpPort, the keys
 * OmahaCheckPanel reads.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Collects the card IP address, the card port and the PowerChute HTTP port.
 */
public class OmahaDefaultPanel  extends WizardPanel implements JExpressConstants {

    public OmahaDefaultPanel(PropertyList properties, Log newLog) {

        super(properties, newLog);

        // Add space around this panel
        EmptyBorder     border    = new EmptyBorder( 20, 20, 20, 20 );
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(border);


        // Create a container to hold our fields rather than putting them
        // directly in us so that we can freely mess with their (layout) manager.
        GridBagConstraints cLabel = GridBagControl.getDefaultConstraints();
        // cLabel and cField are both the shared defaults, so the labels get the fields' settings.
        cLabel.anchor = GridBagConstraints.CENTER;
        GridBagConstraints cField = GridBagControl.getDefaultConstraints();
        cField.weightx = 1.0;
        cField.fill = GridBagConstraints.HORIZONTAL;
        GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;
        JPanel defaultPanel = new JPanel();
        GridBagControl c = new GridBagControl(defaultPanel);


        JLabel defaultLabel = new JLabel(OmahaResources.DefaultPanelTitle);
        defaultLabel.setFont(new Font("Bold", Font.BOLD, 12));
        c.endRow(defaultLabel);



                // Add spacing to separate the fields from the label stuff
                c.addVerticalSpace();


                c.add(cLabel, new JLabel(OmahaResources.CardIPFieldLabel));
                cardIP = new JTextField();
                cardIP.setToolTipText(OmahaResources.CardIPFieldHelp);
                cardIP.setEditable(true);
                c.add(cField, cardIP);
                c.addVerticalSpace();

                JLabel cardPortLabel = new JLabel(OmahaResources.CardPortNumFieldLabel);
                c.add(cLabel, cardPortLabel);
                cardPort = new JTextField(OmahaResources.CardPortNumDefaultValue);
                cardPort.setToolTipText(OmahaResources.CardPortNumFieldHelp);
                cardPort.setEditable(true);
                c.add(cField, cardPort);
                c.addVerticalSpace();

                JLabel powerChutePortLabel = new JLabel(OmahaResources.PowerChutePortNumFieldLabel);
                c.add(cLabel, powerChutePortLabel);
                httpPort = new JTextField(OmahaResources.PowerChutePortNumDefaultValue);
                httpPort.setToolTipText(OmahaResources.PowerChutePortNumFieldHelp);
                httpPort.setEditable(true);
                c.add(cField, httpPort);

                c.addVerticalSpace();

        add(defaultPanel);
    }


    public void setActive(boolean active) {
        // Written on both activation and deactivation, so lastPanel names this panel once it has
        // been shown.
        getPropertyList().setProperty("lastPanel","OmahaDefaultPanel");

        // Values are copied out only when the panel is left, so typed text reaches the property
        // list, and OmahaCheckPanel, only after deactivation.
        if (!active) {

                getPropertyList().setProperty("cardIP", cardIP.getText());
                getPropertyList().setProperty("cardPort", cardPort.getText());
                getPropertyList().setProperty("httpPort", httpPort.getText());

        } else   {
            
            // While the flag is set, each activation replaces whatever the user typed with the
            // configured IP and the same default port values the constructor used.
            if (OmahaResources.useConfigFileValues) {
                cardIP.setText(OmahaResources.CardIPFieldValue);
                httpPort.setText(OmahaResources.PowerChutePortNumDefaultValue);
                cardPort.setText(OmahaResources.CardPortNumDefaultValue);
            }
        }
        return;
    }

    public String getName() {
        return "OmahaDefaultPanel";
    }

    /**
     * Unlike OmahaCheckPanel, this panel leaves Previous enabled.
     */
    public boolean isPreviousButtonEnabled() {
        return true;
    }

    // Input fields for Omaha properties
    JTextField cardIP;
    JTextField cardPort;
    JTextField httpPort;
    JLabel hint;
}
