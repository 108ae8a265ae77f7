import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.runtime.Exec;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * This panel performs a set of operations when
 * running the NetWare version of the product.
 */
 
public class OmahaNetWarePanel extends WizardPanel implements JExpressConstants
{
   	public OmahaNetWarePanel( PropertyList p, Log l )
	{
		super( p, l );
		
		int margin = 20;
        EmptyBorder emptyBorder = new EmptyBorder( margin, margin, margin, margin );
        Font boldFont = new Font( "Bold", Font.BOLD, 12 );
   
        setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
        setBorder( emptyBorder );
        
        // This changes shared default constraints, so it also affects other panels using
        // GridBagControl defaults.
        GridBagControl.getDefaultConstraints().anchor = GridBagConstraints.CENTER;
        GridBagConstraints constraints = GridBagControl.getDefaultConstraints();
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        GridBagControl.getDefaultConstraints().fill = GridBagConstraints.HORIZONTAL;
                
        // Add contents to the panel
        
        JPanel p1 = new JPanel();	// panel to put contents into
        GridBagControl gc1 = new GridBagControl( p1 );
        
        gc1.addVerticalSpace();
        
        hint1 = new JLabel( OmahaResources.ConfiguringNetWareMsg );
        hint1.setFont( boldFont );
        gc1.addCentered( hint1 );
        
        gc1.addVerticalSpace();
        
        // The blank text reserves width for the label before any message is shown.
        hint2 = new JLabel( "                                                        " );
        hint2.setFont( boldFont );
        gc1.addCentered( hint2 );
        
        gc1.addVerticalSpace();
        
        add( p1 );

    }
    
    /**
     * Configures the application for NetWare, starts it and
     * exits the installer.
     */

    public void setActive( boolean active )
    {
        if ( active )
        {
            // Set up NetWare version of PowerChute
            
            hint1.setText( OmahaResources.InstallPCNSNetWareMsg );
            hint2.setText( "" );
            // Order matters: installOnNetWare sets applicationDirectory, which
            // startNetwarePowerChute uses to find the script.
            installOnNetWare();
            startNetwarePowerChute();
            // The installer ends here; later wizard panels are never shown.
            System.exit(0);
        }
    } 
    
    void startNetwarePowerChute()
    {

    	try
    	{
        	// The script name has no extension; the working directory is the application
        	// directory.
        	String APCpcnsScript = applicationDirectory + File.separator + "APCpcns";
        	Exec.runCommand( APCpcnsScript, applicationDirectory );
        }
        catch ( Exception e )
        {
            System.out.println( "ERROR: " + e );
            OmahaInstallLogger.debug( "ERROR:" + e );
        }
    }
    
    /**
     * Customizes the installation for a netware platform.
     */
     
    void installOnNetWare()
    {
    	// Everything below runs only off Windows; on Windows, applicationDirectory keeps its
    	// static value for startNetwarePowerChute.
    	if ( !isWindows() )
    	{
    		applicationDirectory = getPropertyList().getProperty( "applicationDirectory", "" );
    		
            applicationDirectory = OmahaInstallUtilities.getTargetDir( applicationDirectory );
    
    		// Get the drive root, ie. SYS:, etc.
    		rootDrive = getFileSysRoot( applicationDirectory );
    		
    		// Get the path to our system directory.
    		
    		String systemDirectory = rootDrive + File.separator + "System";
    		
    		// Get the installation directory.
    		
    		targetDirectory = getInstallDirectory( applicationDirectory );

    		// Now do things with autoexec.ncf ...
    		String autoexecNcfPath = systemDirectory + File.separator + "Autoexec.ncf";
    		String autoexecApcPath = systemDirectory + File.separator + "Autoexec.apc";
    		String autoexecBakPath = systemDirectory + File.separator + "Autoexec.bak";
    		
            try
            {
                // Copy autoexec.ncf to autoexec.apc, commenting out old PowerChute entries and adding APCpcns.
                
                copyAutoExecNcf( autoexecNcfPath, autoexecApcPath );

                // Prompt the user, asking if they want the changes stored in autoexec.ncf
                
                if ( ask( OmahaResources.OverwritePrompt, "Autoexec.ncf",
                        OmahaResources.NetWareYesLabel, OmahaResources.NetWareNoLabel ) )
                {
                    // Make backup copy of the current autoexec.ncf
                    
                    FileSystem.copyFile( autoexecNcfPath, autoexecBakPath );
                    
                    // Copy autoexec.apc to autoexec.ncf
                    
                    FileSystem.copyFile( autoexecApcPath, autoexecNcfPath );
                    
                    // Copy autoexec.bak to autoexec.apc
                    
                    FileSystem.copyFile( autoexecBakPath, autoexecApcPath );
                    
                    note( OmahaResources.BackupAutoexecMsg );
                }
                else
                {
                    note( OmahaResources.StoreAutoexecChangesMsg );
                }
                
                // Remove backup copy of autoexec.ncf
                
                FileSystem.removeFile( autoexecBakPath );

                // Set up the script for starting the NetWare version of PowerChute network shutdown
                
                File APCpcns = new File( applicationDirectory, "APCpcns.ncf" );
                // Opening it truncates any earlier APCpcns.ncf, so running the installer again
                // replaces the script rather than adding a second copy of every line.
                FileOutputStream fss = new FileOutputStream (APCpcns.getPath() );
				PrintWriter startUp = new PrintWriter( fss );
				
				startUp.println( "load java" );
				startUp.println( "envset DISPLAY=127.0.0.7:0" );	// Set up the server console as the display
				startUp.println( "envset CWD=" + applicationDirectory );
				
				// These paths are built with a backslash rather than File.separator because they
				// are written into the NetWare script, not opened by this JVM.
				String M11Path = applicationDirectory + "\\lib\\m11.jar";
				String collectionsPath = applicationDirectory + "\\lib\\collections.jar";
				String dsPath = applicationDirectory + "\\lib\\ds.jar";
				String jsdkPath = applicationDirectory + "\\lib\\jsdk.jar";
                // The jars are appended to the existing CLASSPATH, keeping whatever the server
                // already has.
                startUp.println( "envset CLASSPATH=$CLASSPATH;" + M11Path + ";" +	dsPath + ";" +
				    					collectionsPath + ";" + jsdkPath );
				startUp.println( "java -ns com.meldevo.m11.arch.application.Application" );
				
				startUp.close();
				fss.close();
            }
            catch ( Exception e )
            {
                System.out.println( "ERROR: " + e );
                OmahaInstallLogger.debug( "ERROR:" + e );
            }
        }
        
    }
    
    static String getFileSysRoot( String path )	
    {
    	StringTokenizer t = new StringTokenizer( path, ":" );
    	StringBuffer sb = new StringBuffer();
    	
    	// Takes the text before the first colon, e.g. "SYS:/APC/pcns" gives "SYS:". Throws
    	// NoSuchElementException on an empty path or one made only of colons.
    	sb.append( t.nextToken() );
    	sb.append( ":" );
    	return sb.toString();
    }
    
    static String getInstallDirectory( String path )
    {
    	StringTokenizer t = new StringTokenizer( path, ":" );
    	StringBuffer sb = new StringBuffer();
    	
    	// Returns the text between the first and second colon, e.g. "SYS:/APC/pcns" gives
    	// "/APC/pcns"; a path with no colon throws NoSuchElementException.
    	t.nextToken();	// skip the volume name
    	sb.append( t.nextToken() );
    	return sb.toString();
    }

    /**
     * Create a copy of autoexec.ncf to autoexec.apc, commenting out
     * existing PowerChute entries and adding a line that starts APCpcns.
     */
     
    static void copyAutoExecNcf( String src, String dest ) throws IOException
    {
        File source = new File( src );
        File target = new File ( dest );
        BufferedReader input = null;
        PrintWriter output = null;
        String lineText;
        boolean APCFound = false;
        String PWRChuteKey = "PWRCHUTE";
        String PWRChute = "APCPCNS"; // String to check for existence
        
        try
        {
            FileInputStream f = new FileInputStream(source);

            // Opening the target truncates any earlier Autoexec.apc, so each run rebuilds it from
            // the current Autoexec.ncf.
            FileOutputStream fs = new FileOutputStream (target);
            output = new PrintWriter( fs );
            input = new BufferedReader(new InputStreamReader( f ) );

            while( ( lineText = input.readLine() )  != null)
            {
            	// Prefix # to PowerChute entries
            	if ( lineText.toUpperCase().indexOf( PWRChuteKey ) != -1 ||
            	    lineText.toUpperCase().indexOf( PWRChute ) != -1 )
            	{
            		// A leading # marks the line as a comment in the .ncf script, so earlier
            		// PowerChute loads stay visible but no longer run; matching is
            		// case-insensitive on either key.
            		lineText = "#" + lineText;	// Comment out the line
            		APCFound = true;
            	}
                output.println( lineText );
            }

            // Add APCpcns start up text to the file.
            output.println( "# Start APC's PowerChute network shutdown application" );
            // Uses the static applicationDirectory, so installOnNetWare must have set it before
            // this copy; otherwise the default value is written into the script.
            output.println( applicationDirectory + File.separator + "APCpcns" );
			
            output.close();
            fs.close();

        }
        finally
        {
            // A failed copy goes on to the caller, which then leaves Autoexec.ncf as it is.
            if ( input != null ) input.close();
            if ( output != null ) output.close();
        }
    }
    
    public String getName()
    {
        return "OmahaNetWarePanel";
    }

    static String applicationDirectory = "DefaultDirectory";
    static String rootDrive;
    static String targetDirectory;
    
    JLabel hint1;
    JLabel hint2;

}
