/*
 * Builds a JExpressInstaller from key=value arguments and checks the files it writes into a
 * temporary application directory. install() always puts applicationDirectory first, so a test's
 * own setting for it comes later and takes effect. One test drives the install panel inside a
 * wizard. The others call CustomMenuInstaller.addMenus directly and read back the launch scripts,
 * the uninstall log and the update control file with the lines helper.
 */
package com.valbeza.JExpress.Installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbeza.io.Log;
import com.valbeza.runtime.JRE;
import com.valbeza.ui.Wizard;
import com.valbeza.ui.WizardPanel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The install step and the menus it adds, into a scratch application directory.
 */
public class InstallFilesPanelTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Returns the file's lines in order, without their line terminators.
	 */
	static Vector lines(File file) throws Exception
	{
		BufferedReader reader = new BufferedReader(new FileReader(file));
		Vector lines = new Vector();
		String line;
		while ((line = reader.readLine()) != null)
		{
			lines.addElement(line);
		}
		reader.close();
		return lines;
	}

	JExpressInstaller install(String[] settings)
	{
		// One extra slot is reserved for the applicationDirectory setting at index 0.
		String[] args = new String[settings.length + 1];
		args[0] = "applicationDirectory=" + folder.getRoot().getPath();
		System.arraycopy(settings, 0, args, 1, settings.length);
		return new JExpressInstaller(args);
	}

	File file(String name)
	{
		return new File(folder.getRoot(), name);
	}

	@Test
	public void theInstallStepUnpacksTheProductWritesTheUninstallLogAndMovesOn() throws Exception
	{
		JExpressInstaller installer = install(new String[0]);
		Log log = new Log("test");
		Wizard wizard = new Wizard(installer.getPropertyList(), log);
		wizard.addPanel(new InstallFilesPanel(installer.getPropertyList(), log));
		WizardPanel lastPanel = new WizardPanel(installer.getPropertyList(), log);
		wizard.addPanel(lastPanel);

		// Showing the install panel performs the install and then advances, so the current panel
		// becomes the last panel.
		wizard.showPanel("com.valbeza.JExpress.Installer.InstallFilesPanel");

		assertSame(lastPanel, wizard.getCurrentPanel());
		String[] names = {"OmahaJex.jar", "startup.sh", "powerchute.sh", "bin/shutdown.sh", "bin/notifier.sh",
			"silentInstall.ini", "uninstallPowerChutenetworkshutdown"};
		Vector uninstall = lines(file("JExpress/uninstall"));
		// The log has one delfile line per product file plus a final delmanifest line for the log
		// itself: 7 + 1 = 8.
		assertEquals(names.length + 1, uninstall.size());
		for (int i = 0; i < names.length; i++)
		{
			assertTrue(names[i], file(names[i]).isFile());
			// Each entry is a command and an absolute path separated by a tab.
			assertTrue(names[i], uninstall.contains("delfile\t" + file(names[i]).getPath()));
		}
		assertEquals("delmanifest\t" + file("JExpress/uninstall").getPath(), uninstall.lastElement());
		assertTrue(file("omaha").isFile());
	}

	@Test
	public void addMenusWritesALaunchScriptForEachItem() throws Exception
	{
		JExpressInstaller installer = install(new String[0]);
		String dir = folder.getRoot().getPath();

		new CustomMenuInstaller(installer, installer.errorLog).addMenus();

		Vector omaha = lines(file("omaha"));
		// Each script first changes into the quoted install directory, so relative paths such as
		// lib/m11.jar resolve against it.
		assertEquals("cd \"" + dir + "\"", omaha.elementAt(0));
		// JRE.getJavaHome() is expected to end with a separator, since "bin" is appended directly.
		// The trailing directory argument is unquoted.
		assertEquals("\"" + JRE.getJavaHome() + "bin" + File.separator + "java\" -cp \"lib/m11.jar:lib/collections.jar:lib/ds.jar:lib/jsdk.jar\""
			+ " com.meldevo.m11.arch.application.Application " + dir, omaha.elementAt(1));
		// The owner can read, write and run the script; group and others can only read it.
		assertEquals("rwxr--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(file("omaha").toPath())));
		Vector pcns = lines(file("pcns"));
		assertEquals("cd \"" + dir + "\"", pcns.elementAt(0));
		assertEquals("sh powerchute.sh", pcns.elementAt(1));
		// With no autoupdate settings, no update script is written.
		assertTrue(!file("update").exists());
	}

	@Test
	public void updateAtEveryStartupStartsTheItemInTheInstallDirectoryWithItsOwnArguments() throws Exception
	{
		// The space in the folder name tests that paths are quoted.
		File dir = folder.newFolder("omaha dir");
		// In the menus value a real newline separates items, and a literal backslash-n separates
		// each item's key=value pairs. Here that gives the two items app and tool.
		JExpressInstaller installer = install(new String[] {"applicationDirectory=" + dir, "autoupdateNever=false",
			"autoupdateEveryStartup=true", "downloadUrl=http://127.0.0.1/dist",
			"menus=app=shortName=app\\nuseJavaCommandPrefix=true\\nexecutableFile=bin/app.jar\ntool=shortName=tool\\nexecutableFile=sh"});

		new CustomMenuInstaller(installer, installer.errorLog).addMenus();

		File app = new File(dir, "app");
		Vector lines = lines(app);
		assertEquals("cd \"" + dir + "\"", lines.elementAt(0));
		// With updates at every startup, the app's launcher runs JUpdate with the quoted
		// directory, downloadUrl plus "/updates", the executable file and an empty argument
		// string.
		assertTrue((String) lines.elementAt(1), ((String) lines.elementAt(1)).endsWith(" com.valbeza.JExpress.Updater.JUpdate \""
			+ dir + "\" \"http://127.0.0.1/dist/updates\" \"bin/app.jar\" \"\""));
		assertEquals("rwxr--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(app.toPath())));
		// The tool item is not a Java item, but it still gets a script.
		assertTrue(new File(dir, "tool").isFile());
	}

	@Test
	public void updateOnDemandInstallsTheUpdaterAndItsMenu() throws Exception
	{
		JExpressInstaller installer = install(new String[] {"autoupdateNever=false", "autoupdateOnDemand=true",
			"downloadUrl=http://127.0.0.1/dist", "installButtonsPosition=North"});
		String dir = folder.getRoot().getPath();

		new CustomMenuInstaller(installer, installer.errorLog).addMenus();

		assertTrue(file("JExpress/JExpressUpdater.jar").isFile());
		assertTrue(file("JExpress/jexupd.ico").isFile());
		Properties control = new Properties();
		// update.control is a properties file. Its button position is copied from
		// installButtonsPosition, and its userName is empty.
		FileInputStream in = new FileInputStream(file("JExpress/update.control"));
		control.load(in);
		in.close();
		assertEquals("Omaha", control.getProperty("packageName"));
		assertEquals("North", control.getProperty("updateButtonsPosition"));
		assertEquals("jexupd.jpg", control.getProperty("updateImageFilename"));
		assertEquals("", control.getProperty("userName"));
		Vector update = lines(file("update"));
		assertEquals("cd \"" + dir + "\"", update.elementAt(0));
		// Unlike the JUpdate line above, this line passes the install directory unquoted while the
		// URL is quoted.
		assertTrue((String) update.elementAt(1), ((String) update.elementAt(1)).endsWith(
			" -cp \"./JExpress/JExpressUpdater.jar\" com.valbeza.JExpress.Updater.JUpdate " + dir + " \"http://127.0.0.1/dist/updates\""));
	}
}
