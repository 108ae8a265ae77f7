/*
 * Wizard step that collects a user name, password and security phrase. The three fields are
 * pre-filled from OmahaResources when the panel is built, so values loaded by ReadConfigFile
 * appear only if it ran first. When the panel is left, the entered text goes into the property
 * list under username, password and MD5phrase, where OmahaSaveConfigPanel.setInstallData picks it
 * up. If the lastPanel property shows the user arrived from OmahaCheckPanel, the panel instead
 * sends the wizard on to OmahaDefaultPanel without storing anything.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class OmahaSecurityPanel extends WizardPanel
	 implements JExpressConstants
{
	 JTextField username;
	 JPasswordField password;
	 /**
	  * Declared as JTextField but assigned a JPasswordField, so the typed text is hidden;
	  * setActive reads it through the base type's getText.
	  */
	 JTextField MD5phrase;



	/**
	** OmahaSecurityPanel(PropertyList propertyList, Log log)
	**
	** com.valbeza.util.PropertyList propertyList
	**	com.valbeza.io.Log log
	**
	**
	*/
	public OmahaSecurityPanel(PropertyList propertyList, Log log)
	{
		super(propertyList, log);

		int margin = 20;
		EmptyBorder emptyBorder = new EmptyBorder(margin,margin,margin,margin);

		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setBorder(emptyBorder);


		/* **********************************
		** Center the components in the center of the wizard panel
		* ********************************** */
		 GridBagConstraints labelConstraints = GridBagControl.getDefaultConstraints();
		 labelConstraints.anchor = GridBagConstraints.CENTER;
		 GridBagConstraints fieldConstraints = GridBagControl.getDefaultConstraints();
		 fieldConstraints.weightx = 1.0;
		 fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		 GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;

		 JPanel secPanel = new JPanel();
		 GridBagControl gridBagControl = new GridBagControl(secPanel);	// Use the grid for form entry




		/* **********************************
		** Security Setup Label
		* ********************************** */
		JComponent securitySectionLabel = new JLabel(OmahaResources.SecurityPanelTitle);
		securitySectionLabel.setFont(new Font("Bold",Font.BOLD,12));			// Bold or PLAIN
		gridBagControl.endRow(securitySectionLabel);
		gridBagControl.addVerticalSpace();


		/* **********************************
		** Description 1
		* ********************************** */
		JLabel desc1 = new JLabel(OmahaResources.SecurityDescriptionMsg01);
		JLabel desc2 = new JLabel(OmahaResources.SecurityDescriptionMsg02);
		gridBagControl.addCentered(desc1);
		gridBagControl.addVerticalSpace();
		gridBagControl.addCentered(desc2);
		gridBagControl.addVerticalSpace();

		/* **********************************
		** UserName
		* ********************************** */
		gridBagControl.add(labelConstraints, new JLabel(OmahaResources.UserNameFieldLabel));
		// The pre-fill is the value OmahaResources holds at this moment; later changes to that
		// field do not update the text box.
		username=new JTextField(OmahaResources.UserNameFieldDefault);
        username.setToolTipText(OmahaResources.UserNameFieldHelp);
        username.setEditable(true);
        gridBagControl.add(fieldConstraints, username);
        gridBagControl.addVerticalSpace();

		/* **********************************
		** Password -- JPasswordField
		* ********************************** */
		gridBagControl.add(labelConstraints, new JLabel(OmahaResources.PasswordFieldLabel));
		password = new JPasswordField(OmahaResources.PasswordFieldDefault);
        password.setToolTipText(OmahaResources.PasswordFieldHelp);
        password.setEditable(true);
        gridBagControl.add(fieldConstraints, password);

        gridBagControl.addVerticalSpace();

		/* **********************************
		** MD5 Password -- Passphrase
		* ********************************** */
		gridBagControl.add(labelConstraints, new JLabel(OmahaResources.SecurityPhraseFieldLabel));
		MD5phrase = new JPasswordField(OmahaResources.SecurityPhraseFieldDefault);
		password.setEchoChar('*');
        MD5phrase.setToolTipText(OmahaResources.SecurityPhraseFieldHelp);
        MD5phrase.setEditable(true);
        gridBagControl.add(fieldConstraints, MD5phrase);


        gridBagControl.addVerticalSpace();

		this.add( secPanel );
		
		password.setEchoChar('*');

	}	// END public OmahaSecurityPanel(PropertyList propertyList, Log log)



	/* ***********************************************
	// public void setActive(boolean b)
	// Called when the panel is viewed or exited
	* *********************************************** */
	public void setActive(boolean b) 
	{
			
		// Checked on both entry and exit. compareTo returning 0 means the two strings are equal;
		// an absent lastPanel becomes "" and does not match.
		if ("OmahaCheckPanel".compareTo(getPropertyList().getProperty("lastPanel", "")) == 0)
		{
			// lastPanel is replaced before redirecting, so the next setActive call passes this
			// check unless something sets it back to OmahaCheckPanel. The field values are not
			// stored on this path.
			getPropertyList().setProperty("lastPanel", "OmahaSecurityPanel");
			showPanel("OmahaDefaultPanel");
			return;
		}

		/* *********************************************
		// SecurityPanel exit
		** Store the entered security values in the
		** property list
		* ********************************************* */

		else if (!b) {
			// The values are stored as plain text, and these key names must match the ones read by
			// OmahaSaveConfigPanel.setInstallData.
			getPropertyList().setProperty("MD5phrase", MD5phrase.getText());
			getPropertyList().setProperty("username", username.getText());
			getPropertyList().setProperty("password", password.getText());
		}
	}	// END public void setActive(boolean b)

	/**
	 * Same string that setActive writes into lastPanel.
	 */
	public String getName() {
		return "OmahaSecurityPanel";
	}
}
