/*
 * Copies the product archive out of the installer's resources into the application directory,
 * unpacks every entry beside it, and records each written path in JExpress/uninstall as a delfile
 * line, followed by one delmanifest line that names the log itself. setActive(true) drives the
 * whole step. On success it adds the custom menus and moves the wizard on at once, so the panel
 * never waits on its buttons. On failure it changes the hint text and stays, with Next and
 * Previous both disabled. The application directory and package name come from the installer's
 * shared properties.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/** The install step. It copies the product archive, <safePackageName>Jex.jar, from the
*	installer's resources into the application directory and unpacks it there; writes the
*	uninstall log JExpress/uninstall, a delfile line for each file written and the delmanifest
*	line last; adds the menus; and moves on.
*/
public class InstallFilesPanel extends WizardPanel
	implements JExpressConstants, InstallerConstants, InstallPropertyNames
{
	JLabel hint;

	public InstallFilesPanel(PropertyList propertyList, Log log)
	{
		super(propertyList, log);
		setBorder(new EmptyBorder(20, 20, 20, 20));
		GridBagControl gridBagControl = new GridBagControl(this);
		hint = new JLabel("Installing the files...");
		gridBagControl.addCentered(hint);
	}

	public void setActive(boolean active)
	{
		if (active)
		{
			JExpressInstaller installer = JExpressInstaller.getInstaller();
			// Menus are added only after the files exist; showNextPanel runs inside setActive, so
			// the wizard's own work for this panel is already done by then.
			if (installFiles(installer))
			{
				new CustomMenuInstaller(installer, installer.errorLog).addMenus();
				showNextPanel();
			}
			else
			{
				// Next and Previous stay disabled here, so Cancel or closing the window is the way
				// out; in a silent install Wizard.start then reports this panel as where the
				// install stopped.
				hint.setText("Unable to install the files; see installErrors.log.");
			}
		}
	}

	boolean installFiles(JExpressInstaller installer)
	{
		String applicationDirectory = installer.getProperty("applicationDirectory");
		// E.g. safePackageName=omaha gives omahaJex.jar.
		String archiveName = installer.getProperty("safePackageName") + "Jex" + "." + "jar";
		Vector written = new Vector();
		try {
			if (!installer.getResourceAsFile(archiveName, applicationDirectory))
			{
				throw new IOException(archiveName + " is not among the installer's resources");
			}
			File archive = new File(applicationDirectory, archiveName);
			// The archive itself stays in the application directory, so its path is the first
			// delfile entry.
			written.addElement(archive.getPath());
			ZipFile zipFile = new ZipFile(archive);
			Enumeration entries = zipFile.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = (ZipEntry) entries.nextElement();
				// Entry names are taken relative to the application directory, so a nested name
				// such as lib/a.jar lands under it.
				File file = new File(applicationDirectory, entry.getName());
				if (entry.isDirectory())
				{
					file.mkdirs();
				}
				else
				{
					// Parent directories are made here because an archive may list a file before
					// its directory entry, or have no directory entry at all.
					file.getParentFile().mkdirs();
					FileSystem.copyStream(zipFile.getInputStream(entry), new FileOutputStream(file));
					written.addElement(file.getPath());
				}
			}
			zipFile.close();

			// the panels that follow insert their own lines before delmanifest
			File uninstallDirectory = new File(applicationDirectory, "JExpress");
			uninstallDirectory.mkdirs();
			File uninstall = new File(uninstallDirectory, "uninstall");
			// FileWriter truncates any earlier log, so a second run writes only its own entries.
			PrintWriter writer = new PrintWriter(new FileWriter(uninstall.getPath()));
			for (int i = 0; i < written.size(); i++)
			{
				writer.println("delfile" + "\t" + written.elementAt(i));
			}
			writer.println("delmanifest" + "\t" + uninstall.getPath());
			writer.close();
			return true;
		}
		catch (Exception e)
		{
			// A missing resource, a bad archive or a write error all end here: the error and its
			// stack go to installErrors.log and the result is false. Files already unpacked stay,
			// and no uninstall log exists if the failure came first.
			installer.logException(this, "Unable to install " + archiveName, e);
			return false;
		}
	}

	public boolean isNextButtonEnabled()
	{
		// Disabled because the panel moves on by itself once the files are in place.
		return false;
	}

	public boolean isPreviousButtonEnabled()
	{
		return false;
	}
}
