/*
 * Starts the installer: it builds the property list from install.properties and the name=value
 * arguments, loads each panel class listed for this run, adds the panels to a Wizard and starts
 * it. One instance is kept in a static field so that panels can reach the properties, resources
 * and error log through getInstaller(). The field is set in the constructor, so it is null before
 * main runs. Two logs are kept: install for progress, and installErrors for failures with their
 * stack traces.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;
import com.valbeza.runtime.OS;
import com.valbeza.ui.Wizard;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.util.StringTokenizer;

import javax.swing.JFrame;

/** The installer's start. It reads install.properties from the classpath, then the
*	name=value arguments, e.g. applicationDirectory=/opt/omaha or silentInstall=true;
*	makes the panels named by the property panels, then by windowsPanels, unixPanels or
*	netWarePanels for this system; and shows them in the wizard, in a window unless the
*	install is silent.
*/
public class JExpressInstaller
	implements JExpressConstants, InstallerConstants, InstallPropertyNames
{
	/**
	 * Set by the constructor; panels read it through getInstaller().
	 */
	static JExpressInstaller installer = null;

	PropertyList propertyList = new PropertyList();
	Log log = new Log("install");
	Log errorLog = new Log("installErrors");
	Wizard wizard;

	public static void main(String[] args)
	{
		new JExpressInstaller(args).install();
	}

	JExpressInstaller(String[] args)
	{
		installer = this;
		try {
			InputStream in = JExpressInstaller.class.getResourceAsStream("/install.properties");
			// A missing resource gives null here, which ends in an exception that is only logged;
			// the arguments below still apply.
			propertyList.load(in);
			in.close();
		} catch (Exception e) {
			logException(this, "Unable to read install.properties", e);
		}
		// Arguments override file values. An argument with no '=', or with '=' first (index -1 or
		// 0), is ignored; only the first '=' splits, so a=b=c sets a to b=c.
		for (int i = 0; i < args.length; i++)
		{
			int index = args[i].indexOf('=');
			if (index > 0)
			{
				propertyList.setProperty(args[i].substring(0, index), args[i].substring(index + 1));
			}
		}
		// Set after the arguments, so an argument of the same name is overwritten.
		propertyList.setProperty("startDirectory", System.getProperty("user.dir"));
		// Made before any panel runs; with no applicationDirectory the path is empty and mkdirs
		// makes nothing.
		new File(getProperty("applicationDirectory", "")).mkdirs();
		log.write("installing " + getProperty("packageName") + " into " + getProperty("applicationDirectory"));
	}

	void install()
	{
		wizard = new Wizard(propertyList, log);
		String platformPanels;
		// Any system that is neither Windows nor Unix takes the NetWare list.
		if (OS.isWindows())
		{
			platformPanels = "windowsPanels";
		}
		else if (OS.isUnix())
		{
			platformPanels = "unixPanels";
		}
		else
		{
			platformPanels = "netWarePanels";
		}
		// The shared list and the platform's list are joined with a comma. Commas and spaces both
		// separate tokens and empty tokens are skipped, so a missing list adds nothing; e.g.
		// panels=A, B and unixPanels=C give A, B, C.
		StringTokenizer panels = new StringTokenizer(getProperty("panels", "") + "," + getProperty(platformPanels, ""), ", ");
		while (panels.hasMoreTokens())
		{
			String className = panels.nextToken();
			try {
				Class panelClass = Class.forName(className);
				// Each class needs a public (PropertyList, Log) constructor; panels are added in
				// list order, which becomes the wizard's order.
				wizard.addPanel((WizardPanel) panelClass.getConstructor(new Class[] {PropertyList.class, Log.class})
					.newInstance(new Object[] {propertyList, log}));
			} catch (Exception e) {
				logException(this, "Unable to make the panel " + className, e);
				System.out.println("Unable to make the panel " + className + ": " + e);
				// A panel that cannot be made ends the run with status 1 before any panel is
				// shown.
				System.exit(1);
			}
		}
		if (!propertyList.getBooleanProperty("silentInstall"))
		{
			JFrame frame = new JFrame(getProperty("packageName", "") + " Setup");
			// Closing the window does not exit directly; it goes through wizard.cancel, which logs
			// the current panel and ends with status 1.
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent event)
				{
					wizard.cancel();
				}
			});
			frame.getContentPane().add(wizard);
			frame.setSize(600, 420);
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			// Centres the 600 by 420 window; e.g. a 1920 by 1080 screen places it at 660, 330.
			frame.setLocation((screen.width - 600) / 2, (screen.height - 420) / 2);
			frame.setVisible(true);
		}
		// Called after the window is up; in a silent install it never returns, since the run ends
		// either when the panels finish or in the stop report.
		wizard.start();
	}

	public static JExpressInstaller getInstaller()
	{
		return installer;
	}

	public PropertyList getPropertyList()
	{
		return propertyList;
	}

	public String getProperty(String name)
	{
		return propertyList.getProperty(name);
	}

	public String getProperty(String name, String defaultValue)
	{
		return propertyList.getProperty(name, defaultValue);
	}

	public String getUserClasspath()
	{
		return getProperty("userClasspath", "");
	}

	/** Writes the resource named by the path's file name to that name in the temp directory.
	*	False when there is no such resource.
	*/
	public boolean extractFile(String path)
	{
		return LangUtilities.getResourceAsFile(TempFiles.getFile(new File(path).getName()).getPath());
	}

	/** Writes the resource into the directory. False when there is no such resource.
	*/
	public boolean getResourceAsFile(String name, String dir)
	{
		return LangUtilities.getResourceAsFile(new File(dir, name).getPath());
	}

	public void logError(String message)
	{
		errorLog.write(message);
	}

	public void logException(Object source, String message, Exception exception)
	{
		// The source's class name prefixes the message so that entries from different panels can
		// be told apart.
		errorLog.write(source.getClass().getName() + ": " + message);
		errorLog.write(exception);
	}
}
