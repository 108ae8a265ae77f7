/*
 * Wizard step that saves the configuration as soon as it is shown and then advances by itself. On
 * activation it refreshes its message labels. Unless a config file was already loaded, it then
 * copies the wizard's property values into OmahaResources and reads any existing m11.cfg so that
 * file's other entries are kept. It then calls writeConfigFile. Next and Previous are both
 * disabled, so the only way forward is showNextPanel after a successful write; on failure the
 * error text replaces the wait message and the panel stays where it is.
 */
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class OmahaSaveConfigPanel
	 extends WizardPanel implements JExpressConstants
{

	public OmahaSaveConfigPanel(PropertyList pl, Log il)
	{
		super(pl, il);

		int margin = 20;
		EmptyBorder emptyBorder = new EmptyBorder(margin,margin,margin,margin);

		Font titleFont = new Font("Bold",Font.BOLD,12);			// Bold or PLAIN

		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setBorder(emptyBorder);

		/* **********************************
		** Center the components in the center of the wizard panel
		* ********************************** */
		GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;

		 GridBagConstraints fieldConstraints = GridBagControl.getDefaultConstraints();
		 fieldConstraints.weightx = 1.0;
		 fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		 GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;


		JPanel configPanel = new JPanel();
		GridBagControl gridBagControl = new GridBagControl(configPanel);	// Use the grid for form entry

		//Add a little padding above the form
		gridBagControl.addVerticalSpace();

		/* **********************************
		** Hint Label 1
		* ********************************** */
		hint1 = new JLabel(OmahaResources.SaveConfigPanelMsg);
		// The constructor reads the label texts from OmahaResources only once. setActive sets both
		// texts again on each activation, so values loaded after construction still appear.
		hint1.setFont(titleFont);
		gridBagControl.addCentered(hint1);

		gridBagControl.addVerticalSpace();


		/* **********************************
		** Hint Label 2
		* ********************************** */
		hint2 = new JLabel(OmahaResources.SaveConfigPanelPleaseWaitMsg);    // Hint Label 2
		hint2.setFont(titleFont);
		gridBagControl.addCentered(hint2);

		gridBagControl.addVerticalSpace();


		/* **********************************
		** Hint Label 3
		* ********************************** */
		hint3 = new JLabel("                                                            ");
		// hint3 and hint4 are created holding only spaces, which gives two blank rows; nothing in
		// this class changes their text.
		hint3.setFont(titleFont);
		gridBagControl.addCentered(hint3);
		gridBagControl.addVerticalSpace();

		/* **********************************
		** Hint Label 4
		* ********************************** */
		hint4 = new JLabel("                                                             ");
		hint4.setFont(titleFont);
		gridBagControl.addCentered(hint4);

		gridBagControl.addVerticalSpace();

		this.add( configPanel );

	}



	/* ***********************************************
	// public void setActive(boolean b)
	// Called when the panel is viewed or exited
	* *********************************************** */

	public void setActive(boolean b)
	{

		// Only activation does any work; leaving the panel (b false) does nothing.
		if(b)
		{			
			hint1.setText(OmahaResources.SaveConfigPanelMsg);
			hint2.setText(OmahaResources.SaveConfigPanelPleaseWaitMsg);
					
			// If applicationDirectory is not set, every path below starts at the file separator,
			// for example "/m11.cfg" on Unix. With "/opt/ups" the path read is "/opt/ups/m11.cfg".
			String installDir =  getPropertyList().getProperty("applicationDirectory", "");
			// If ReadConfigFile already filled the fields and table, those are written back as
			// loaded. Otherwise the fields come from the properties and the table comes from any
			// existing m11.cfg, and a missing file leaves the table as it was.
			if(!OmahaResources.useConfigFileValues)
			{
					setInstallData();
					OmahaResources.ReadFlexEvents(installDir+File.separator+"m11.cfg");
			}
			try
			{
				// Any error from the write, such as a card port that is not a number, lands in the
				// catch below.
				OmahaResources.writeConfigFile(installDir);
			}
			catch(Exception e)
			{
				OmahaInstallLogger.debug("Error in creating Omaha.cfg");
				OmahaInstallLogger.debug("ERROR: "+e);
				// The product can't run without its configuration, so the panel stops here.
				hint2.setText("ERROR: "+e);
				return;
			}

			// Reached only after a successful write.
			showNextPanel();

		}	// END if(b)
	}	// END public void setActive(boolean b)
	
	
	
	
		/* **************************************************************************
		* Copies the values entered in the wizard into OmahaResources
		* ******************************************************************************/
		
			void setInstallData()
			{

				// Each property defaults to "" when absent. username, password and MD5phrase are
				// the keys OmahaSecurityPanel stores when it is left; the values arrive here as
				// plain text and writeConfigFile encodes them.
				OmahaResources.CardIPFieldValue       = getPropertyList().getProperty("cardIP", "");
				OmahaResources.CardPortNumDefaultValue    = getPropertyList().getProperty("cardPort", "");
				OmahaResources.PowerChutePortNumDefaultValue = getPropertyList().getProperty("httpPort", "");
				OmahaResources.SecurityPhraseFieldDefault        = getPropertyList().getProperty("MD5phrase", "");

				OmahaResources.UserNameFieldDefault = getPropertyList().getProperty("username", "");
				OmahaResources.PasswordFieldDefault          = getPropertyList().getProperty("password", "");
				// Replaces the "None Installed" default even when webServerLocation is absent, in
				// which case "" is written.
				OmahaResources.WebServerLocation= getPropertyList().getProperty("webServerLocation","");

			}




	/* ************************
	// public boolean isNextButtonEnabled()
	**
	** boolean 
	* ************************ */
	public boolean isNextButtonEnabled()
	{
		// Together with isPreviousButtonEnabled, this blocks manual navigation the whole time the
		// panel is shown, including after a failed save.
		return false;
	}



	/* ************************
	// public boolean isPreviousButtonEnabled()
	**
	** boolean 
	* ************************ */
	public boolean isPreviousButtonEnabled()
	{
		return false;
	}



	/* *********************************************
	// public String getName()
	* ********************************************* */
	public String getName()
	{
		return  "OmahaSaveConfigPanel";
	}

	 /**
	  * Copied once when the panel object is created, so it holds null unless LoadResourceFile ran
	  * before that.
	  */
	 String errorMsg = OmahaResources.FillInAllFieldsMsg;
	 String errorMsg2 = "";

	 /**
	  * hint1 and hint2 are reset on every activation, and hint2 also shows the exception text when
	  * the save fails.
	  */
	 JLabel hint1;
	 JLabel hint2;
	 JLabel hint3;
	 JLabel hint4;



}
