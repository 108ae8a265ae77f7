/*
 * Holds the installer's shared state in public static fields: localized UI strings filled by
 * LoadResourceFile, plus the connection and credential values that the wizard panels show and
 * edit. ReadConfigFile deserializes an existing Hashtable into theStorageEntries and copies
 * selected entries into the fields, while ReadFlexEvents replaces only the table. writeConfigFile
 * puts the field values and derived install paths back into that same table and serializes the
 * whole table to m11.cfg, so entries it does not set survive from whichever file was read last.
 * useConfigFileValues records which reader last succeeded.
 */
import com.meldevo.m11.util.Base64;
import com.valbeza.ui.LocaleTranslator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.Hashtable;

/**
 * Every member is static, so all panels read and write one shared copy of these values.
 */
public class OmahaResources
{

	/**
	 * Fills each localized string field from the ".res" resource through LocaleTranslator, keyed
	 * by the field's own name except where noted below. Panels copy these fields into labels in
	 * their constructors and field initializers, so this must run before those panels are built or
	 * they get the fields' initial null. It never sets CardIPFieldValue or WebServerLocation, and
	 * the port and credential defaults loaded here can later be replaced by ReadConfigFile or
	 * setInstallData.
	 */
	public static void LoadResourceFile()
	{
		LocaleTranslator localTranslator = new LocaleTranslator(".res");

		ReinstallPanelMsg					= localTranslator.getString("ReinstallPanelMsg");
		ReinstallPanelPleaseWaitMsg			= localTranslator.getString("ReinstallPanelPleaseWaitMsg");
		StopPowerChuteFirstMsg01			= localTranslator.getString("StopPowerChuteFirstMsg01");
		StopPowerChuteFirstMsg02			= localTranslator.getString("StopPowerChuteFirstMsg02");
		FillInAllFieldsMsg					= localTranslator.getString("FillInAllFieldsMsg");
		
		PreviousVersionDetectedMsg			= localTranslator.getString("PreviousVersionDetectedMsg");
		PreviousVersionDetectedTitle		= localTranslator.getString("PreviousVersionDetectedTitle");
		ReinstallAbortlabel					= localTranslator.getString("ReinstallAbortlabel");
		ReinstallContinueLabel				= localTranslator.getString("ReinstallContinueLabel");
			
		SaveConfigPanelMsg					= localTranslator.getString("SaveConfigPanelMsg");
		// Reads the "PleaseWaitMsg" entry rather than a key of its own name, so this field and
		// PleaseWaitMsg hold the same text.
		SaveConfigPanelPleaseWaitMsg		= localTranslator.getString("PleaseWaitMsg");
		FillInAllFieldsMsg					= localTranslator.getString("FillInAllFieldsMsg");
		
		DefaultPanelTitle					= localTranslator.getString("DefaultPanelTitle");
		CardIPFieldLabel					= localTranslator.getString("CardIPFieldLabel");
		CardIPFieldHelp						= localTranslator.getString("CardIPFieldHelp");
		CardPortNumFieldLabel				= localTranslator.getString("CardPortNumFieldLabel");
		// Only a starting value: ReadConfigFile replaces it with the stored port, and
		// setInstallData replaces it with the cardPort property.
		CardPortNumDefaultValue				= localTranslator.getString("CardPortNumDefaultValue");
		CardPortNumFieldHelp				= localTranslator.getString("CardPortNumFieldHelp");
		PowerChutePortNumFieldLabel			= localTranslator.getString("PowerChutePortNumFieldLabel");
		PowerChutePortNumDefaultValue		= localTranslator.getString("PowerChutePortNumDefaultValue");
		PowerChutePortNumFieldHelp			= localTranslator.getString("PowerChutePortNumFieldHelp");
			
		CheckPanelMsg						= localTranslator.getString("CheckPanelMsg");
		PleaseWaitMsg						= localTranslator.getString("PleaseWaitMsg");
		EmptyFieldErrorMsg					= localTranslator.getString("EmptyFieldErrorMsg");
		RetryMsg01							= localTranslator.getString("RetryMsg01");
		RetryMsg02							= localTranslator.getString("RetryMsg02");
		InvalidIPMsg01						= localTranslator.getString("InvalidIPMsg01");
		InvalidIPMsg02						= localTranslator.getString("InvalidIPMsg02");
		InvalidPortMsg01					= localTranslator.getString("InvalidPortMsg01");
		InvalidPortMsg02					= localTranslator.getString("InvalidPortMsg02");
		PhraseTooLongMsg					= localTranslator.getString("PhraseTooLongMsg");
		PhraseTooShortMsg					= localTranslator.getString("PhraseTooShortMsg");
		PhraseInvalidMsg					= localTranslator.getString("PhraseInvalidMsg");
		
		SecurityPanelTitle					= localTranslator.getString("SecurityPanelTitle");
		UserNameFieldLabel					= localTranslator.getString("UserNameFieldLabel");
		// The three credential defaults loaded here are what OmahaSecurityPanel pre-fills, unless
		// ReadConfigFile has replaced them before that panel is built.
		UserNameFieldDefault				= localTranslator.getString("UserNameFieldDefault");
		UserNameFieldHelp					= localTranslator.getString("UserNameFieldHelp");
		PasswordFieldLabel					= localTranslator.getString("PasswordFieldLabel");
		PasswordFieldDefault				= localTranslator.getString("PasswordFieldDefault");
		PasswordFieldHelp					= localTranslator.getString("PasswordFieldHelp");
		SecurityPhraseFieldLabel			= localTranslator.getString("SecurityPhraseFieldLabel");
		SecurityPhraseFieldDefault			= localTranslator.getString("SecurityPhraseFieldDefault");
		SecurityPhraseFieldHelp				= localTranslator.getString("SecurityPhraseFieldHelp");
		SecurityDescriptionMsg01			= localTranslator.getString("SecurityDescriptionMsg01");
		SecurityDescriptionMsg02			= localTranslator.getString("SecurityDescriptionMsg02");
			
		RegisterAdapterPanelMsg				= localTranslator.getString("RegisterAdapterPanelMsg");
		RegisterAdapterPleaseWaitMsg		= localTranslator.getString("RegisterAdapterPleaseWaitMsg");
		ChangeIPMsg01						= localTranslator.getString("ChangeIPMsg01");
		ChangeSecurityInfoMsg				= localTranslator.getString("ChangeSecurityInfoMsg");
		ChangeIPMsg02						= localTranslator.getString("ChangeIPMsg02");
		ChangeIPMsg03						= localTranslator.getString("ChangeIPMsg03");
		AuthenticationFailedMsg				= localTranslator.getString("AuthenticationFailedMsg");
		CanNotRegisterMsg01					= localTranslator.getString("CanNotRegisterMsg01");
		CanNotRegisterMsg02					= localTranslator.getString("CanNotRegisterMsg02"); 
		CheckCardMsg						= localTranslator.getString("CheckCardMsg");
		AlreadyRegisteredMsg				= localTranslator.getString("AlreadyRegisteredMsg");
		VerifyMsg 							= localTranslator.getString("VerifyMsg");
		NoCommMsg 							= localTranslator.getString("NoCommMsg");
		CommErrorMsg 						= localTranslator.getString("CommErrorMsg");
		
		IPListIsFullMsg01					= localTranslator.getString("IPListIsFullMsg01");
		IPListIsFullMsg02					= localTranslator.getString("IPListIsFullMsg02");
		IPListIsFullMsg03					= localTranslator.getString("IPListIsFullMsg03");
		InstallationAbortedMsg				= localTranslator.getString("InstallationAbortedMsg");
		OldFirmwareVersionMsg01				= localTranslator.getString("OldFirmwareVersionMsg01");
		OldFirmwareVersionMsg02				= localTranslator.getString("OldFirmwareVersionMsg02");
		OldFirmwareVersionMsg03				= localTranslator.getString("OldFirmwareVersionMsg03");
		OldFirmwareVersionMsg04				= localTranslator.getString("OldFirmwareVersionMsg04");
		AbortLabel							= localTranslator.getString("AbortLabel");
		ContinueLabel						= localTranslator.getString("ContinueLabel");
		
		ConfiguringNetWareMsg 				= localTranslator.getString("ConfiguringNetWareMsg");
		InstallPCNSNetWareMsg 				= localTranslator.getString("InstallPCNSNetWareMsg");
		OverwritePrompt 					= localTranslator.getString("OverwritePrompt");
		BackupAutoexecMsg 					= localTranslator.getString("BackupAutoexecMsg");
		StoreAutoexecChangesMsg 			= localTranslator.getString("StoreAutoexecChangesMsg");
		NetWareYesLabel 					= localTranslator.getString("NetWareYesLabel");
		NetWareNoLabel 						= localTranslator.getString("NetWareNoLabel");
		
		WinNTPanelMsg 						= localTranslator.getString("WinNTPanelMsg");
		WinNTInstallingServiceMsg 			= localTranslator.getString("WinNTInstallingServiceMsg");
		WinNTReadNotesNowMsg 				= localTranslator.getString("WinNTReadNotesNowMsg");
		WinNTReadNotesTitle 				= localTranslator.getString("WinNTReadNotesTitle");
		WinNTYesLabel 						= localTranslator.getString("WinNTYesLabel");
		WinNTNoLabel 						= localTranslator.getString("WinNTNoLabel");
		
		UnixPanelMsg 						= localTranslator.getString("UnixPanelMsg");
		UnixInstallingDaemonMsg 			= localTranslator.getString("UnixInstallingDaemonMsg");
	}
	
	public static String ReinstallPanelMsg;
	public static String ReinstallPanelPleaseWaitMsg;
	public static String StopPowerChuteFirstMsg01;
	public static String StopPowerChuteFirstMsg02;
	
	public static String PreviousVersionDetectedMsg;
	public static String PreviousVersionDetectedTitle;
	public static String ReinstallAbortlabel;
	public static String ReinstallContinueLabel;
	
	public static String SaveConfigPanelMsg;
	public static String SaveConfigPanelPleaseWaitMsg;
	public static String FillInAllFieldsMsg;
	
	public static String DefaultPanelTitle;
	public static String CardIPFieldLabel;
	/**
	 * Card address as text. In the code here it is set only by ReadConfigFile, from a stored
	 * InetAddress, or by setInstallData, from the cardIP property; writeConfigFile resolves it
	 * back to an InetAddress.
	 */
	public static String CardIPFieldValue;
	public static String CardIPFieldHelp;
	public static String CardPortNumFieldLabel;
	public static String CardPortNumDefaultValue;
		/**
		 * Written as AdapterProxyComponent.HtmlDirectoryLocation. It keeps "None Installed" until
		 * setInstallData runs, which replaces it with the webServerLocation property or "" if that
		 * property is absent; ReadConfigFile leaves it alone.
		 */
		public static String WebServerLocation="None Installed";
	public static String CardPortNumFieldHelp;
	public static String PowerChutePortNumFieldLabel;
	public static String PowerChutePortNumDefaultValue;
	public static String PowerChutePortNumFieldHelp;
	
	public static String CheckPanelMsg;
	public static String PleaseWaitMsg;
	public static String EmptyFieldErrorMsg;
	public static String RetryMsg01;
	public static String RetryMsg02;
	public static String InvalidIPMsg01;
	public static String InvalidIPMsg02;
	public static String InvalidPortMsg01;
	public static String InvalidPortMsg02;
	public static String PhraseTooShortMsg;
	public static String PhraseTooLongMsg;
	public static String PhraseInvalidMsg;
	
	public static String SecurityPanelTitle;
	public static String UserNameFieldLabel;
	public static String UserNameFieldDefault;
	public static String UserNameFieldHelp;
	public static String PasswordFieldLabel;
	public static String PasswordFieldDefault;
	public static String PasswordFieldHelp;
	public static String SecurityPhraseFieldLabel;
	public static String SecurityPhraseFieldDefault;
	public static String SecurityPhraseFieldHelp;
	public static String SecurityDescriptionMsg01;
	public static String SecurityDescriptionMsg02;
	
	public static String RegisterAdapterPanelMsg;
	public static String RegisterAdapterPleaseWaitMsg;
	public static String ChangeIPMsg01;
	public static String ChangeIPMsg02;
	public static String ChangeIPMsg03;
	public static String CanNotRegisterMsg01;
	public static String ChangeSecurityInfoMsg;
	public static String CanNotRegisterMsg02;
	public static String CheckCardMsg;
	public static String AlreadyRegisteredMsg;
	public static String VerifyMsg;
	public static String NoCommMsg;
	public static String AuthenticationFailedMsg;
	public static String CommErrorMsg;
	
	public static String IPListIsFullMsg01;
	public static String IPListIsFullMsg02;
	public static String IPListIsFullMsg03;
	public static String InstallationAbortedMsg;
	public static String OldFirmwareVersionMsg01;
	public static String OldFirmwareVersionMsg02;
	public static String OldFirmwareVersionMsg03;
	public static String OldFirmwareVersionMsg04;
	public static String AbortLabel;
	public static String ContinueLabel;
	
	public static String WinNTPanelMsg;
	public static String WinNTInstallingServiceMsg;
	public static String WinNTReadNotesNowMsg;
	public static String WinNTReadNotesTitle;
	public static String WinNTYesLabel;
	public static String WinNTNoLabel;
	
	public static String ConfiguringNetWareMsg;  
	public static String InstallPCNSNetWareMsg;  
	public static String OverwritePrompt;     
	public static String BackupAutoexecMsg; 
	public static String StoreAutoexecChangesMsg;
    public static String NetWareYesLabel;     
    public static String NetWareNoLabel;
	
	public static String UnixPanelMsg;
	public static String UnixInstallingDaemonMsg;

	/**
	 * Set true by a successful ReadConfigFile and false by a successful ReadFlexEvents. The save
	 * panel copies wizard input into the fields only while it is false.
	 */
	public static  boolean useConfigFileValues;

	/**
	 * Raw table of config keys to values that becomes m11.cfg. Both readers replace it wholesale
	 * with the deserialized object, and writeConfigFile adds to it in place, so keys from the last
	 * file read are written back unchanged unless they are overwritten or removed.
	 */
	static Hashtable theStorageEntries = new Hashtable();

	/**
	** OmahaResources.ReadConfigFile()
	**
	**
	** java.lang.String config
	**
	** void
	**/
	public static void ReadConfigFile(String config) throws Exception
	{
		ObjectInputStream ObjectIn;         // Used in obect streaming
		
			// Every failure propagates to the caller: a missing file, a stream that holds
			// something other than a Hashtable (ClassCastException), or an absent key below
			// (NullPointerException from the toString or getHostAddress call).
			ObjectIn =new ObjectInputStream (new FileInputStream(config));
			theStorageEntries=(Hashtable) ObjectIn.readObject();
			ObjectIn.close();
		
			// The host entry must be an InetAddress, which is how writeConfigFile stores it;
			// getHostAddress yields the numeric address text rather than a host name.
			CardIPFieldValue=
				((InetAddress) theStorageEntries.get("StdPowerSource.PowerSourceHostAddress")).getHostAddress();
			
			// writeConfigFile stores ports as Integer; toString gives the decimal text, so Integer
			// 1234 becomes "1234", and writeConfigFile parses that back with new Integer.
			CardPortNumDefaultValue=
				theStorageEntries.get("StdPowerSource.PowerSourcePortNumber").toString();

			PowerChutePortNumDefaultValue=
				theStorageEntries.get("httpcomp.PortNumber").toString();

			// The user name, password and security phrase are kept Base64-encoded under these
			// keys, the same ones writeConfigFile encodes into. new String(byte[]) uses the
			// platform default charset, matching the getBytes() used when encoding.
			String encodedValue = theStorageEntries.get("StdPowerSource.UPSTurnOffPoint").toString();
			UserNameFieldDefault = new String(Base64.decode(encodedValue.toCharArray()));
			
			encodedValue = theStorageEntries.get("StdPowerSource.PowerSourceUPSSerialNumber").toString();
			PasswordFieldDefault = new String(Base64.decode(encodedValue.toCharArray()));
			
			encodedValue = theStorageEntries.get("StdPowerSource.PowerSourceUPSId").toString();
			SecurityPhraseFieldDefault = new String(Base64.decode(encodedValue.toCharArray()));
			
			// Drops these three keys from the shared table. writeConfigFile drops them again right
			// before writing, so they do not reach the saved file on either read path.
			theStorageEntries.remove ("StdPowerSource.PowerSourcePasswordPhrase");
			theStorageEntries.remove ("StdPowerSource.PowerSourcePassword");
			theStorageEntries.remove ("StdPowerSource.PowerSourceUsername");
			
		// Reached only if every read above succeeded, so a thrown exception can leave
		// theStorageEntries replaced while the flag keeps its old value.
		useConfigFileValues=true;
	}

	/**
	** OmahaResources.ReadFlexEvents()
	**
	** java.lang.String theFlexFile
	**
	** void
	**/
	public static void ReadFlexEvents(String theFlexFile)
	{
		ObjectInputStream ObjectIn;         // Used in obect streaming
			
		// Unlike ReadConfigFile, this copies nothing into the fields. It only swaps in the file's
		// table, so writeConfigFile keeps that file's other entries alongside the current field
		// values.
		try
		{
			ObjectIn =new ObjectInputStream (new FileInputStream(theFlexFile));
			theStorageEntries=(Hashtable) ObjectIn.readObject();
			ObjectIn.close();
			// Reached only on a successful read. On failure the old table and flag stay as they
			// were, the error is only logged, and the method returns normally either way.
			useConfigFileValues=false;
		}
		catch(Exception e)
		{
			 OmahaInstallLogger.debug("ReadFlexEvents:Can't open config file"+theFlexFile);
			 OmahaInstallLogger.debug("Error:"+e);
		}
	}

	/**
	** OmahaResources.printConfigFileValues()
	**
	** void
	**/
	public static void printConfigFileValues()
	{
		// Logs the card address, card port, HTTP port and user name as plain text, in that order.
		OmahaInstallLogger.debug(CardIPFieldValue);
		OmahaInstallLogger.debug(CardPortNumDefaultValue);
		OmahaInstallLogger.debug(PowerChutePortNumDefaultValue);
		OmahaInstallLogger.debug(UserNameFieldDefault);
		// Credentials are masked so they never reach the log
		OmahaInstallLogger.debug("********");
		OmahaInstallLogger.debug("********");
	}
	
	/**
	** OmahaResources.writeConfigFile()
	**
	** java.lang.String installDir
	**
	** void
	**/
	public static void writeConfigFile(String installDir) throws Exception
	{
			// loadPrefix stays empty except on NetWare, and even there it is prepended only to the
			// notifier command.
			String loadPrefix="";
			ObjectOutputStream ObjectOut;
			
			// Matches any os.name that contains NETWARE, ignoring case. The directory rewritten by
			// OmahaInstallUtilities.getTargetDir is then used for every path below, including
			// where m11.cfg is written.
			if(System.getProperty("os.name").toUpperCase().indexOf("NETWARE")>-1)
			{
				installDir = OmahaInstallUtilities.getTargetDir(installDir);
				loadPrefix="LOAD ";
			}
			
			// With installDir "/opt/ups" on Unix this gives binDir "/opt/ups/bin", compDir
			// "/opt/ups/comp", notifierExe "/opt/ups/bin/notifier" ("LOAD /..." on NetWare), and
			// EventMappingsFile "/opt/ups/comp/systemlogger/EventMappings.ini".
			String binDir=installDir+File.separator+"bin";
			String compDir=installDir+File.separator+"comp";
			String notifierExe=loadPrefix+binDir+File.separator+"notifier";
			String shutdownExe=binDir+File.separator+"shutdown";
			String syslogExe=binDir+File.separator+"syslogger";
			String EventMappingsFile=compDir+File.separator+"systemlogger"+File.separator+"EventMappings.ini";
				
			// Resolving a host name may need a name lookup, and a name that cannot be resolved
			// throws UnknownHostException. ReadConfigFile later casts this entry back to
			// InetAddress.
			theStorageEntries.put("StdPowerSource.PowerSourceHostAddress", InetAddress.getByName(CardIPFieldValue));
			// new Integer throws NumberFormatException for text that is not a number, such as
			// "80a". By then the table is partly updated, but nothing has been written to disk.
			theStorageEntries.put("StdPowerSource.PowerSourcePortNumber",   new Integer(CardPortNumDefaultValue));
			// Always stored as true.
			theStorageEntries.put("StdPowerSource.TurnOffUpsFlag",          new Boolean(true));
			// Encodes the bytes from getBytes() in the platform default charset. ReadConfigFile
			// decodes the same three keys back into the fields.
			theStorageEntries.put("StdPowerSource.UPSTurnOffPoint", new String(Base64.encode(UserNameFieldDefault.getBytes())));
			theStorageEntries.put("StdPowerSource.PowerSourceUPSSerialNumber",new String(Base64.encode(PasswordFieldDefault.getBytes())));
			theStorageEntries.put("httpcomp.PortNumber",                    new Integer(PowerChutePortNumDefaultValue));
			theStorageEntries.put("host.ExeDirectory",                      binDir);
			theStorageEntries.put("host.ComponentDirectory",                compDir);
			theStorageEntries.put("OSshutdownerlet.ShutdownExe",            shutdownExe);
			theStorageEntries.put("Notifier.NotifierExe",                   notifierExe);
			theStorageEntries.put("SystemLogger.SystemLoggerExe",           syslogExe);
			theStorageEntries.put("SystemLogger.EventMappingsFile",         EventMappingsFile);
			theStorageEntries.put("StdPowerSource.PowerSourceUPSId",        new String(Base64.encode(SecurityPhraseFieldDefault.getBytes())));
			theStorageEntries.put("AdapterProxyComponent.HtmlDirectoryLocation",        WebServerLocation);   
			
			theStorageEntries.remove ("StdPowerSource.PowerSourcePasswordPhrase");
			theStorageEntries.remove ("StdPowerSource.PowerSourcePassword");
			theStorageEntries.remove ("StdPowerSource.PowerSourceUsername");

			// Serializes the whole table, including entries kept from the file read earlier, over
			// any existing m11.cfg in installDir. A write failure propagates to the caller.
			ObjectOut =new ObjectOutputStream (new FileOutputStream(installDir+File.separator+"m11.cfg"));
			ObjectOut.writeObject(theStorageEntries);
			ObjectOut.close();
	}
	}
