import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.HttpFormPoster;
import com.meldevo.m11.components.StdPowerSource.SecureHttpTransportAdapter;
import com.meldevo.m11.util.MD5;
import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class OmahaRegisterAdapterPanel extends WizardPanel implements JExpressConstants
{
	/**
	 * Builds four bold labels; the third and fourth are padded with blanks to reserve width and
	 * are filled only when registration fails.
	 */
	public OmahaRegisterAdapterPanel(PropertyList pl, Log l)
	{
		super(pl,l);


		int borderSize = 20;
		JPanel panel = null;
		EmptyBorder  mainBorder = new EmptyBorder(borderSize,borderSize,borderSize,borderSize);
        Font Boldfont = new Font("Bold",Font.BOLD,12);

        this.setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		this.setBorder(mainBorder);
        // set grid bag settings
        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
        GridBagConstraints gbc = GridBagControl.getDefaultConstraints();//whole section
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;//section

        // column of message lines
        panel = new JPanel();
        GridBagControl gbcp = new GridBagControl(panel);
		gbcp.addVerticalSpace();

		hint1 = new JLabel(OmahaResources.RegisterAdapterPanelMsg);
        hint1.  setFont(Boldfont);
		gbcp.addCentered(hint1);
		gbcp.addVerticalSpace();

		hint2 = new JLabel(OmahaResources.RegisterAdapterPleaseWaitMsg);
        hint2.  setFont(Boldfont);
		gbcp.addCentered(hint2);

		gbcp.addVerticalSpace();
		//line three of message, blank at this time
		hint3 = new JLabel("                                                            ");
        hint3.  setFont(Boldfont);
		gbcp.addCentered(hint3);

		gbcp.addVerticalSpace();

		// last line of message, blank at this time
		hint4 = new JLabel("                                                             ");
        hint4.  setFont(Boldfont);
		gbcp.addCentered(hint4);

		gbcp.addVerticalSpace();

        this.add(panel);
	}

	/**
	 * Each activation reloads the card settings and tries to register once. Success or a skip
	 * moves straight on, a full IP list ends the installer, and any other failure stays on this
	 * panel.
	 */
	public void setActive(boolean active)
	{
		if (active)
		{
			hint1.setText(OmahaResources.RegisterAdapterPanelMsg);
			hint2.setText(OmahaResources.RegisterAdapterPleaseWaitMsg);
			// In config-file mode the resource defaults come first and the silent install file may
			// then override skipRegistration and CardIP; otherwise all six fields come from the
			// property list.
			if (OmahaResources.useConfigFileValues)
			{
				this.setInstallData();
				this.readPropertiesFile();
			}
			else
				this.getDefaultFields();
			// skipRegistration is never reset, so once the file says no, later activations skip as
			// well.
			if (skipRegistration)
				showNextPanel();
			else
			{
				if (registerHost())
					showNextPanel();
				else
				{
					// isIPListFull is set by isIPRegistered when a checked packet had no CL=00
					// line. It is never cleared and is consulted only after a failed registration.
					if (isIPListFull)
					{
						OmahaInstallLogger.debug(OmahaResources.IPListIsFullMsg01);
						OmahaInstallLogger.debug(OmahaResources.IPListIsFullMsg02);
						OmahaInstallLogger.debug(OmahaResources.IPListIsFullMsg03);
						OmahaInstallLogger.debug(OmahaResources.InstallationAbortedMsg);
						if (!OmahaInstallUtilities.isSilentInstall(this.getPropertyList()))
						{
							String[] message =
							{
								OmahaResources.IPListIsFullMsg01, " ",
								OmahaResources.IPListIsFullMsg02,
								OmahaResources.IPListIsFullMsg03
							};
							note(message);
						}
						// The installer exits in both modes; the message is shown first only in an
						// interactive install.
						System.exit(0);
					}
					// With neither flag set, registerHost threw nothing and no matching broadcast
					// arrived within the listening time.
					if (!commError && !securityError)
					{
						errorMsg = OmahaResources.CanNotRegisterMsg01;
						errorMsg2 = OmahaResources.CanNotRegisterMsg02;
					if (OmahaInstallUtilities.isSilentInstall(this.getPropertyList()))
					{
						OmahaInstallLogger.debug(errorMsg);
						OmahaInstallLogger.debug("Management card : "+this.CardIP);
						OmahaInstallLogger.debug(errorMsg2);
					}
					}
					// A security error keeps Next disabled so the user has to go back and change
					// the credentials; other failures let the user continue without registering.
					if (securityError)
					{
						hint4.setText(OmahaResources.ChangeIPMsg03);
						getNextButton().setEnabled(false);
					}
					else
					{
						hint4.setText(OmahaResources.ChangeIPMsg02);
						getNextButton().setEnabled(true);
					}
					getPropertyList().setProperty("lastPanel","OmahaRegisterAdapterPanel");
					getPreviousButton().setEnabled(true);
					hint1.setText(errorMsg);
					hint2.setText(errorMsg2);
					hint3.setText(OmahaResources.ChangeIPMsg01);
				}
			}
		}
		// Leaving the panel restores the waiting texts and blanks the lower lines, so the next
		// activation starts from the same display.
		if (!active)
		{
			hint1.setText(OmahaResources.RegisterAdapterPanelMsg);
			hint2.setText(OmahaResources.RegisterAdapterPleaseWaitMsg);
			hint3.setText("                                                 ");
			hint4.setText("                                                 ");
		}

	}

	/*    Registers this host with the management card.
	First the control set is fetched from the card through getControlSet().
	The host's IP address is then sent to the card in a form post signed with an MD5 checksum.
	Then we wait for the returning UDP broadcast; if it contains the host's IP address in hex form,
	the registration was a success, else the user is told that we're having trouble reaching
	the management card.
	*/
	boolean registerHost()
	{
		boolean registered = false; //return parameter from this method, default to false
		// Both flags are cleared on each attempt, so setActive sees only the outcome of this call.
		commError = false;
		securityError = false;
		try
		{
			hostIP = InetAddress.getLocalHost().getHostAddress();
            // new Integer(CardPort) throws NumberFormatException on an empty or non-numeric port,
            // which the general catch reports as a communication error.
            adap = new SecureHttpTransportAdapter( InetAddress.getByName(this.CardIP), new Integer(this.CardPort), UserName,MD5Phrase);

			// The card's CS value is folded into the request checksum in sendRequestToAdapter.
			String cs = (String)adap.getControlSet().get("CS");
			String value = hostIP + ",FFFF";
			// sendRequestToAdapter posts on a background thread and handles its own errors, so a
			// failed post shows here only as no matching broadcast.
			sendRequestToAdapter("macontrol1_config_client_1=", value, cs);
			if (listenForBroadcast())
			{
				registered = true;
			}
		}
		catch (SecurityException e)
		{
            // This catch has to stay above the general Exception catch, or authentication failures
            // would be reported as communication errors.
            OmahaInstallLogger.debug("RegisterAdapter Security: " + e.toString());
			this.errorMsg2			=	OmahaResources.VerifyMsg;
			this.errorMsg			=	OmahaResources.AuthenticationFailedMsg;
			securityError = true;
			hint3.setText(OmahaResources.ChangeSecurityInfoMsg);
		}
        catch (Exception e)
        {
            OmahaInstallLogger.debug("RegisterAdapter: " + e.toString());
		commError = true;
			this.errorMsg	=	OmahaResources.CommErrorMsg;
			this.errorMsg2	=	OmahaResources.NoCommMsg;

			if (!OmahaInstallUtilities.isSilentInstall(getPropertyList()))
			{
				// A true answer cancels the installer; otherwise the error is only logged and the
				// retry hint is shown.
				boolean b = ask(errorMsg2, errorMsg, OmahaResources.AbortLabel, OmahaResources.ContinueLabel);

        if (b) cancel();
				else OmahaInstallLogger.debug(errorMsg2);
			}
			hint3.setText(OmahaResources.ChangeIPMsg01);
        }
		return registered;
	}

	void getDefaultFields()
	{
		// A missing property gives an empty string; an empty cardPort or httpPort later fails
		// parsing.
		this.CardIP = getPropertyList().getProperty("cardIP","");
		this.CardPort = getPropertyList().getProperty("cardPort","");
		this.HTTPport = getPropertyList().getProperty("httpPort","");
		this.MD5Phrase = getPropertyList().getProperty("MD5phrase","");
		this.UserName = getPropertyList().getProperty("username","");
		this.PassWord = getPropertyList().getProperty("password","");
	}

	/**
	 * Fills all six fields from OmahaResources; readPropertiesFile may then replace CardIP.
	 */
	void setInstallData()
	{
		this.CardIP = OmahaResources.CardIPFieldValue;
		this.CardPort = OmahaResources.CardPortNumDefaultValue;
		this.HTTPport = OmahaResources.PowerChutePortNumDefaultValue;
		this.MD5Phrase = OmahaResources.SecurityPhraseFieldDefault;
		this.UserName = OmahaResources.UserNameFieldDefault;
		this.PassWord = OmahaResources.PasswordFieldDefault;
	}

	void readPropertiesFile()
	{
		// load install config parameters from the silent install file
		String fileName = getPropertyList().getProperty("silentConfigFilename","");
		PropertyList silentPL = new PropertyList();

			try
			{
				// A false result is only logged and the lookups below still run.
				if ( silentPL.load(fileName))
				{
					OmahaInstallLogger.debug("Using silent install parameters from "+fileName);
				}
				else
				{
					OmahaInstallLogger.debug("Can't find silentInstall parameters file:"
							+fileName);
				}
				// Only "no", in any case, skips registration; a missing or other value registers.
				if((silentPL.getProperty("RegisterWithAdapter","")).equalsIgnoreCase("no"))
				{
					this.skipRegistration = true;
					OmahaInstallLogger.debug("silentInstall.ini: Do NOT register with Management Card.");
				}
				else
				{
					OmahaInstallLogger.debug("silentInstall.ini: Registering with Management Card.");
				}
				// override the adapter IP with value from silent install config file
				String temp = silentPL.getProperty("adapterIPAddress","");
				// An empty adapterIPAddress keeps the CardIP from setInstallData.
				if (temp.equalsIgnoreCase(""))
					return;
				else
				{
					// validIP resolves the text, so a host name is accepted as well; a value that
					// cannot be resolved ends the installer.
					if (this.validIP(temp))
					{
						OmahaInstallLogger.debug("silentInstall.ini: Overriding Adapter IP: "+this.CardIP);
						this.CardIP =  temp;
						// Also written back to OmahaResources.CardIPFieldValue, so later reads of
						// that resource see the override.
						OmahaResources.CardIPFieldValue = temp;
						OmahaInstallLogger.debug("silentInstall.ini: using Adapter IP: "+this.CardIP);
					}
					else
					{
						OmahaInstallLogger.debug(OmahaResources.InstallationAbortedMsg);
						System.exit(0);
					}
				}
			}
			catch (Exception e)
			{
				OmahaInstallLogger.debug("Silent Install ERROR: "+e);
				System.out.println("Silent Install ERROR: "+e);
				System.exit(0);
			}
	}

	/**
	 * When the address cannot be resolved, errorMsg and errorMsg2 are also overwritten.
	 */
	boolean validIP(String ip)
	{
		boolean valid = true;
		try
		{
			InetAddress.getByName(ip);
		}
		catch (UnknownHostException e)
		{
			errorMsg = (ip +" "+ OmahaResources.InvalidIPMsg01);
			errorMsg2 = OmahaResources.InvalidIPMsg02;
			OmahaInstallLogger.debug(errorMsg);
			valid = false;
		}
   		return valid;
	}


//This sends form data signed with an MD5 checksum of the request, the control set and the credentials
//to the management card, in response to the control set it returned.
   private void sendRequestToAdapter(String key, String value, String cs)
   {
		String host				= CardIP;
		int portNumber			= Integer.parseInt(CardPort);

		try
		{
URL formURL = new URL(kHttpProtocolId, host, portNumber, "/Forms/macontrol1");
			StringBuffer def = new StringBuffer();

			def.append(key).append(value).append(",");

			MD5 digest	= new MD5();
			
			digest.Init();

			// value gets the same trailing comma as def, so the encoded field sent later carries
			// the same text that was hashed.
			value += ",";
			// The order of field text, control set, user name and phrase matters to the hash; it
			// is taken over the plain, unencoded field text.
			digest.Update(def.toString() + cs + this.UserName + this.MD5Phrase);
			// the client registration key is sent URL encoded
                if ( key.compareTo( "macontrol1_config_client_1=" ) == 0 )
                {
			def.setLength( 0 );
                    def.append("macontrol1%5fconfig%5fclient%5f1=").append(URLEncoder.encode(value));
                }

			SetResult results = new SetResult();
			// The hex digest follows the field directly, with no separator.
			def.append(digest.asHex());

			try
			{
				Thread thread = new HttpFormPoster(formURL, def.toString(), results);

				// This method does not wait for the post; success is judged only by the broadcast
				// that listenForBroadcast then waits for.
				thread.start();
            }
            catch (Exception e)
            {
                OmahaInstallLogger.debug(e.toString());

				System.out.println(e);
            }
		}
		catch (MalformedURLException e)
		{
			System.out.println("StdPowerSourceError creating TurnOffForm URL. " + e.toString());
			OmahaInstallLogger.debug("StdPowerSourceError creating TurnOffForm URL. " + e.toString());
		}
		catch (Exception e)
		{
			System.out.println("Can not communicate with card "+e.toString());
			OmahaInstallLogger.debug("Can not communicate with card "+e.toString());
		}


   }

   /*Listens for up to 30 seconds for the UDP broadcast from the management card.  The registration is
   a success when a valid configuration packet from the card contains our IP address.
*/
   private boolean listenForBroadcast()
   {
    boolean success = false;

		try
		{
			byte buf[] = new byte[ kMaximumPacketSize ];

      		DatagramPacket dgram = new DatagramPacket( buf, buf.length );
     	 	String ip_adrs = InetAddress.getLocalHost().getHostAddress();
			/////////////////////////////////////////////////////////////////////
			// Start listening for broadcast replies from the server
			/////////////////////////////////////////////////////////////////////
			DatagramSocket socket = new DatagramSocket( Integer.parseInt(HTTPport) );
			boolean done = false;
			// Total listening time in milliseconds; each receive waits at most 500 ms, so the loop
			// can run past the limit by up to one wait.
			long timeout = 30000;
			int num_tries = 0;
			/////////////////////////////////////////////////////////////////////
			Date start = new Date();
		    SocketThread sd = new SocketThread(socket);
			while (!done && (new Date().getTime() - start.getTime()) < timeout )
			{
				DatagramPacket packet = new DatagramPacket( buf, buf.length );
		    	if ( sd.receivePacket(packet, 500) )
      			{
   					byte data[] = packet.getData();
               		// The char buffer is larger than the 1200-byte packet buffer, so one read has
               		// room for a whole packet.
               		char bc[] = new char[ 8192 ];
           			ByteArrayInputStream bai = new ByteArrayInputStream( data, packet.getOffset(), packet.getLength() );
  					BufferedReader in = new BufferedReader( new InputStreamReader( bai ) );
             		// A packet that yields no characters ends the whole wait through the catch
             		// below, with success still false.
             		if ( in.read( bc, 0, bc.length ) > 0 )
               		{
           				if (isValidConfigPacket(bc, CardIP) && isIPRegistered(bc, OmahaRegisterAdapterPanel.bigEndianHexVal(ip_adrs) ))
					 	{
					 		done = true;
					 		success = true;
					 	}
               		}
                	else
                	{
        		    	OmahaInstallLogger.debug("Could not read information from power source");
		            	System.out.println("Could not read information from power source");
        		    	throw new Exception("Could not read information from power source");
                	}
    			}
    			num_tries++;
        	}
			sd.exitNow();
			socket.close();
    	}
		catch( Exception e )
		{
			OmahaInstallLogger.debug( "BroadCastReceiver Thread exception" );
			OmahaInstallLogger.debug( e.toString() );
			System.out.println( "BroadCastReceiver Thread exception" );
			e.printStackTrace();
			System.out.println( e.toString() );
		}
		return success;
   }

   /*This is one of two checks we perform on incoming UDP broadcast packets: valid configuration packets
   contain the word MACONFIG and the IP Address of the card, here called PC=.  The routine
   returns true if we have both attributes or false if we don't.
   */
   private boolean isValidConfigPacket(char buf[], String ipaddr)
   {
   		boolean haveMaconfig = false,	//we haven't seen the MACONFIG attribute yet
				havePc = false;			//we haven't seen the PC attribute yet
   		BufferedReader bf = new BufferedReader(new CharArrayReader(buf));
   		String line;
   		try
   		{
   			while((line=bf.readLine())!= null)
   			{
   				if ((line.toUpperCase()).indexOf("MACONFIG") != -1) haveMaconfig = true;
   				if ( (line.toUpperCase()).indexOf("PC=" + ipaddr) != -1) havePc = true;
   			}
   			if (haveMaconfig && havePc) return true;
   		}
   		catch (Exception e)
   		{
			OmahaInstallLogger.debug("isValidConfigPage" + e);
			System.out.println("isValidConfigPage" + e);
		}

   		return false;

   }
   /* This routine looks for the hex IP address we registered, and returns true if it is in the packet.
   If no line contains CL=00, the management card's IP list is marked as full.
   */
   private boolean isIPRegistered(char buf[], String ipaddr)
   {
   		boolean result = false,			//we haven't seen the hex IP address we've registered yet
   				IPListNotFull = false;  //we haven't seen a sign that the management card's IP List is not Full
   		BufferedReader bf = new BufferedReader(new CharArrayReader(buf));
   		String line;

   		try
   		{
   			while((line=bf.readLine())!= null)
   			{
   				// This match is case-sensitive, and bigEndianHexVal produces upper case, so only
   				// upper-case hex in the packet matches.
   				if ( line.indexOf(ipaddr) != -1) result = true;
   				if (line.indexOf("CL=00") != -1) IPListNotFull = true;
  			}
   		}
   		catch (Exception e)
   		{
			OmahaInstallLogger.debug("isIPRegistered" + e);
			System.out.println("isIPRegistered" + e);
		}
		// The full flag is set even when result is true.
		if (!IPListNotFull)
			this.isIPListFull = true;
   		return result;
   }

   /*This is a debug method that logs the lines of an incoming UDP packet. */
   private void printPacket(char buf[])
   {
        BufferedReader bf = new BufferedReader(new CharArrayReader(buf));
        String line;
		OmahaInstallLogger.debug("********** " + "NEW PACKET " + "*******" + new Integer(new Date().getSeconds()).toString());
        try
        {
            while((line=bf.readLine())!= null)
            {
                OmahaInstallLogger.debug(line);
            }
        }
        catch (Exception e)
        {
			OmahaInstallLogger.debug("printPacket:"+e);
			System.out.println("printPacket:"+e);
		}

   }

	/*Looks inside the stream returned by the URLConnection to see if the given IP Address is in the response.
	*/
   boolean isIPRegistered(URLConnection con, String ip)
      throws Exception
   {
		// Read errors are logged and give false; the whole response is read even after a match.
		boolean result = false;

		try
		{
			InputStream s = con.getInputStream();

	        BufferedReader br = new BufferedReader(new InputStreamReader(s));
	        String line;

	        while((line=br.readLine())!= null)
      			if (line.indexOf(ip) != -1)
        		   result = true;
		}
		catch( Exception e )
		{
		   OmahaInstallLogger.debug( "isIPRegistered: " + e.toString() );
		}

		return result;
	}

	/*Converts a dotted decimal IP address into upper case hex, two digits per part, the first part first.  */

	static String bigEndianHexVal(String in)
	{
		StringTokenizer st = new StringTokenizer(in, ".");
		StringBuffer result = new StringBuffer();

		while (st.hasMoreTokens())
		{
			long number = Long.parseLong(st.nextToken());
			if(number < 16) result.append("0");
			result.append(Long.toHexString(number));

		}
		return result.toString().toUpperCase();
	}

	/*Simply check the version number against the minimum version that we need on the management card for everything to work correctly*/

    public boolean checkVersionNumber(String str)
    {
    	float minAdap = 0;
    	boolean result = true;
    	String regex = ".";
    	try
    	{
    		try
    		{
    			int start = str.indexOf(regex); //the location in the string of the first "."
    			minAdap = new Float(str.substring(1,str.indexOf(".",start + 1))).floatValue();
    		}

    		catch(Exception e) // not exactly error handling but at least a result, need to use a minimum adapter
    		{
    			// A null or unparseable string falls back to 0.5, which is below
    			// kMinimumAdapterVersion (1.5), so the result is false.
    			minAdap =  new Float(".5").floatValue();

    		}
    		if(minAdap < kMinimumAdapterVersion)
    			result = false;


    	}
    	catch (Exception e) { }
    	return result;
    }

	/**
	 * Always false; setActive sets the Next and Previous buttons directly when registration fails.
	 */
	public boolean isNextButtonEnabled()
	{
		return false;
	}

	public boolean isPreviousButtonEnabled()
	{
		return false;
	}

	public String getName()
	{
		return "OmahaRegisterAdapterPanel"; // for debugging
	}



	/**
	 * The initial values are only the property key names; setActive calls getDefaultFields or
	 * setInstallData, which replace all six, before registering.
	 */
	String CardIP = "cardIP";		//IP address of the management card
	String CardPort = "cardPort";		//port # of the management card
	String UserName = "username";		//user name for the management card
	String PassWord = "password";		//password for the management card
	String MD5Phrase = "MD5phrase";	//MD5 phrase for the management card
	String HTTPport = "httpPort";		//port the UDP broadcast is received on

	//messages shown on the panel when registration fails
	String errorMsg = "                                            ";
	String errorMsg2 = "";
	JLabel hint1;
	JLabel hint2;
	JLabel hint3;
	JLabel hint4;
	boolean skipRegistration = false;
	boolean isIPListFull = false;
	boolean commError = false;
	boolean securityError = false;
	SecureHttpTransportAdapter adap;
	String hostIP;					//IP address of the host running in this JVM

	public static final String kAdapterVersion = "MV";
	public static final float kMinimumAdapterVersion = 1.5f;

	private static final String kHttpProtocolId							= "http";
	private static final int kMaximumPacketSize							= 1200;
	private static final String kBroadcastMaskForAllSegments			= "255.255.255.255";
	private static final int kWaitForAccessDelay						= 20000;
	
}
