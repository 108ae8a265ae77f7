package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.JExpress.Updater.UpdatePropertyNames;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarFile;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.WindowsOS;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

/** Adds the menu items defined in the product properties,
*	and installs the updater when auto-update is used.
*/
public class CustomMenuInstaller
	implements JExpressConstants, InstallerConstants, InstallPropertyNames, UpdatePropertyNames
{
	final String ClassExtension = ".class";
	final String AppDirVariable = "[$AppDir]";
	final String JavaHomeVariable = "[$JavaHomeDir]";
	PropertyList updateProperties = null;
	JExpressInstaller installer;
	Log log, errorLog;
	WindowsOS windowsOS;
	boolean updaterInstalled = false;

	/** Creates the menus defined in the product properties.
	*/
	public boolean addMenus()
	{
		boolean okToAddMenus = okToAddMenus();
		if (okToAddMenus)
		{
			addItems();
		}
		// The menu log is stopped whether or not any menus were added, so nothing may be written
		// to it after this call.
		log.stopLogging();
		return okToAddMenus;
	}

	void addItems()
	{
		boolean useJavaCommandPrefix;
		boolean useJavaConsole;
		boolean useSwing;
		String commandPrefix;
		String commandPrefixConsole;
		String defaultPrefix;
		String executableFile;
		String commandLineArguments;
		String packageName;
		String menuItemName;
		String shortName;	// command name (if it's Unix)

		// needUpdater() is true unless autoupdateNever is set, so the updater is installed for
		// both on-demand and every-startup modes.
		if (needUpdater())
		{
			installUpdater();
		}

		packageName = installer.getProperty("packageName", "Java applications");

		// getCommandPrefix adds -cp
		commandPrefix = getCommandPrefix(getClasspath(), false);
		// The console prefix is built once up front, and defaultPrefix keeps the non-console one.
		// Each item then picks one of the two, so a console item doesn't leave its prefix behind
		// for the items that follow it.
		commandPrefixConsole = getCommandPrefix(getClasspath(), true);
		defaultPrefix = commandPrefix;
		String installedDir = getApplicationDirectory();

		PropertyList propertyList = getPropertyList();
		Properties menus = propertyList.getPropertyListProperty("menus");
		Enumeration enumeration = menus.propertyNames();
		while (enumeration.hasMoreElements())
		{
			String propertyName = (String) enumeration.nextElement();
			String menuDef = menus.getProperty(propertyName);
			if (menuDef != null)
			{
				// get the menu definition
				PropertyList menuItem = new PropertyList();
				menuItem.fromString(menuDef);
				menuItemName = menuItem.getProperty("longName", "");
				shortName = menuItem.getProperty("shortName", "");
				useJavaCommandPrefix = getUseJavaCommandPrefix(menuItem);
				useJavaConsole = getUseJavaConsole(menuItem);
				useSwing = getUseSwing(menuItem);
				executableFile = getExecutableFile(menuItem);
				commandLineArguments = getCommandLineArguments(menuItem);
				String iconFilename = menuItem.getProperty("iconFilename");

				// Java console apps need to use the Java console executable
				if (useJavaConsole)
				{
					commandPrefix = commandPrefixConsole;
				}
				else
				{
					commandPrefix = defaultPrefix;
				}

				// if autoupdating, the updater is run first
				if (installer.getPropertyList().getBooleanProperty("autoupdateEveryStartup")
					&& useJavaCommandPrefix)
				{
					// When updating at every startup, the item runs the updater class first
					// instead of the app, and that class always runs with Swing.
					useSwing = true; // menu always uses swing
				}

				// get the icon file if there is one
				String iconFilenameExtracted;
				if (iconFilename != null && iconFilename.length() > 0)
				{
					iconFilename = iconFilename.replace('/', File.separatorChar).replace('\\', File.separatorChar);
					File iconFile = new File(iconFilename);

					// the icon file goes in the installation directory
					iconFilenameExtracted = installedDir + File.separator + iconFile.getName();
				}
				else
				{
					iconFilenameExtracted = "";
				}

				// If executableFile is in another directory,
				// change startDir to that directory. When updating at every startup the item
				// runs the updater, whose classpath ./JExpress/JExpressUpdater.jar is relative
				// to the install directory, so it starts there whatever the app's own path.
				String startDir = installedDir;
				if (executableFile != null && !autoupdateEveryStartup(menuItem))
				{
					executableFile = executableFile.replace('/', File.separatorChar).replace('\\', File.separatorChar);
					// For example, "bin/app.jar" gives startDir installedDir/bin and executable
					// "app.jar".
					int index = executableFile.lastIndexOf(File.separator);
					if (index != -1)
					{
						// executableFile is in another directory,
						// adjust startDir and executableFile to be relative
						String dir = executableFile.substring(0, index);
						startDir = installedDir + File.separator + dir;
						// strip directory from executableFile
						executableFile = executableFile.substring(index + 1);
					}
				}

				// Add the menu item
				log.write("add menu item " + packageName);
				addMenuItem(
						packageName,
						commandPrefix,
						installedDir,
						startDir,
						menuItemName,
						shortName,
						useJavaCommandPrefix,
						useJavaConsole,
						useSwing,
						executableFile,
						commandLineArguments,
						"",	// ICNS filename
						iconFilenameExtracted);
			}
			// This yields between items so other threads, such as the installer UI, can run during
			// a long menu list.
			Thread.yield();
		}

		// The on-demand menu is added after all product items, and it only appears if
		// autoupdateOnDemand is set.
		if (needUpdater())
		{
			createUpdateOnDemandMenu(packageName);
		}
	}

	boolean okToAddMenus()
	{
		boolean result = true;
		if (needUpdater())
		{
			// extract the updater jar file
			result = installer.extractFile(getUpdaterJarFilename());
			if (!result)
			{
				JExpressInstaller.getInstaller().logError("unable to extract " + getUpdaterJarFilename());
			}
		}

		if (result && OS.isWindows())
		{
			windowsOS = new WindowsOS();

			// extract WinCmds.exe to the temp directory
			File file = TempFiles.getFile("WinCmds.exe");
			result = installer.extractFile(file.getPath());
			if (!result)
			{
				// A failed extraction still counts as success if a WinCmds.exe from an earlier run
				// is already in the temp directory.
				if (file.exists())
				{
					result = true;
				}
			}
			if (!result)
			{
				JExpressInstaller.getInstaller().logError("unable to extract " + file.getPath());
			}
		}
		return result;
	}

	/** Adds the specified menu item. On Windows a menu item is added,
	*	on Unix a launch script is created. If the icon file doesn't exist,
	*	it's extracted to the menuItemDirectory.
	*/
	void addMenuItem(
		String menuFolder,
		String commandPrefix,
		String menuDirectory,
		String menuItemDirectory,
		String menuName,
		String shortName,
		boolean useJava,
		boolean useConsole,
		boolean useSwing,
		String executableFile,
		String commandLineArguments,
		String icnsFilename,
		String iconFilename)
	{
		if (commandLineArguments != null)
		{
			// [$AppDir]
			int index = commandLineArguments.indexOf(AppDirVariable);
			while (index != -1)
			{
				commandLineArguments = commandLineArguments.substring(0, index) + menuItemDirectory + commandLineArguments.substring(index + AppDirVariable.length());
				index = commandLineArguments.indexOf(AppDirVariable);
			}

			// [$JavaHomeDir]
			index = commandLineArguments.indexOf(JavaHomeVariable);
			while (index != -1)
			{
				String javaExeDir = JRE.getJavaHome();
				// The trailing separator is dropped so "[$JavaHomeDir]/bin" doesn't produce a
				// doubled separator.
				if (javaExeDir.endsWith(File.separator))
				{
					javaExeDir = javaExeDir.substring(0, javaExeDir.lastIndexOf(File.separator));
				}
				commandLineArguments = commandLineArguments.substring(0, index) + javaExeDir + commandLineArguments.substring(index + JavaHomeVariable.length());
				index = commandLineArguments.indexOf(JavaHomeVariable);
			}

			// Only backslashes are converted. Forward slashes in the arguments are left as
			// written.
			commandLineArguments = commandLineArguments.replace('\\', File.separatorChar);
		}

		/* if we're trying to execute a class, exclude the .class
		*/
		if (useJava
			&& executableFile != null && executableFile.indexOf(ClassExtension) != -1)
		{
			// If the command prefix contains jre or java,
			// then it's a Java menu item.
			String lowerCasePrefix = commandPrefix.toLowerCase();
			// The ".class" suffix is stripped only when the prefix mentions jre or java. For
			// example, "Main.class" becomes "Main", which the JVM accepts as a class name.
			int index = lowerCasePrefix.indexOf("jre");
			if (index < 0)
			{
				index = lowerCasePrefix.indexOf("java");
			}
			if (index >= 0)
			{
				// strip off ".class"
				executableFile = executableFile.substring(0, executableFile.lastIndexOf(ClassExtension));
			}
		}

		/* If commandPrefix contains a -cp value of ".",
		*	let the JRE adjust the classpath for the start directory.
		*/
		if (commandPrefix.indexOf("-cp \".\" ") != -1 && !useSwing)
		{
			boolean shortPath = true;
			String adjustedCommandPrefix = JRE.adjustJreClasspath(commandPrefix, menuItemDirectory, shortPath, useSwing);
			if (adjustedCommandPrefix != null && adjustedCommandPrefix.length()>0)
			{
				commandPrefix = adjustedCommandPrefix;
			}
		}

		// make sure the command ends with a space
		if (!commandPrefix.endsWith(" "))
		{
			commandPrefix = commandPrefix + " ";
		}

		// From here on, every string parameter must be non-null. That includes executableFile and
		// commandLineArguments, which come straight from the menu definition.
		menuFolder = menuFolder.trim();
		menuName = menuName.trim();
		menuDirectory = menuDirectory.trim();
		menuItemDirectory = menuItemDirectory.trim();
		shortName = shortName.trim();
		iconFilename = iconFilename.trim();
		iconFilename = iconFilename.replace('/', File.separatorChar).replace('\\', File.separatorChar);
		executableFile = executableFile.trim();
		executableFile = executableFile.replace('/', File.separatorChar).replace('\\', File.separatorChar);
		commandLineArguments = commandLineArguments.trim();

		log.write("OS name is " + System.getProperty("os.name"));
		log.write("Menu item long name is " + menuName);
		log.write("Menu item short name is " + shortName);

		// Windows items need a longName and Unix scripts need a shortName. An item missing the one
		// for its OS is skipped without error.
		if (OS.isWindows() && menuName.length() > 0)
		{
			if (iconFilename != null && iconFilename.length()>0)
			{
				File file = new File(iconFilename);
				if (!file.exists())
				{
					// If the icon can't be found or extracted, an empty name makes Windows use its
					// default icon.
					extractIconFile(file, new File(menuItemDirectory));
					file = new File(iconFilename);
					// use the default icon if it didn't exist
					if (!file.exists())
					{
						iconFilename = "";
					}
				}
			}
			addWindowsMenuItem(
				menuFolder,
				commandPrefix,
				menuDirectory,
				menuItemDirectory,
				menuName,
				useJava,
				useConsole,
				useSwing,
				executableFile,
				commandLineArguments,
				iconFilename
			);
		}
		if (OS.isUnix() && shortName.length() > 0)
		{
			addLaunchScript(
				menuFolder,
				commandPrefix,
				menuItemDirectory,
				menuName,
				shortName,
				useJava,
				useConsole,
				useSwing,
				executableFile,
				commandLineArguments
			);
		}
		if (!OS.isUnix() && !OS.isWindows())
		{
			log.write("OS isn't Windows or Unix");
		}
	}

	void addWindowsMenuItem(
		String menuFolder,
		String commandPrefix,
		String menuDirectory,
		String menuItemDirectory,
		String menuName,
		boolean useJava,
		boolean useConsole,
		boolean useSwing,
		String executableFile,
		String commandLineArguments,
		String iconFilename)
	{
		boolean needsToUseOldStyle = true;
		log.write("    menu name " + menuName);
		log.write("  install dir " + menuDirectory);
		log.write("    start dir " + menuItemDirectory);
		log.write("     use Java " + String.valueOf(useJava));
		log.write("  use console " + String.valueOf(useConsole));
		log.write("    use Swing " + String.valueOf(useSwing));
		log.write("   cmd prefix " + commandPrefix);
		log.write("   executable " + executableFile);
		log.write("     cmd args " + commandLineArguments);
		log.write("    icon file " + iconFilename);

		File sourceLauncher = null;
		/* Look for startapp.exe in the temp directory,
		*	or extract it from the resources.
		*/
		try {
			// startapp.exe is taken from the temp directory, or else from the installer's
			// resources. If neither works, sourceLauncher stays null and the plain menu item is
			// used.
			sourceLauncher = TempFiles.getFile("startapp.exe");

			if (sourceLauncher != null && !sourceLauncher.exists())
			{
				if (!LangUtilities.getResourceAsFile(sourceLauncher.getPath()))
				{
					sourceLauncher = null;
				}
			}
		}
		catch (Exception ex) {
			log.write("using old style menus because " +"startapp.exe" +" doesn't exist ");
		}

		if (useJava
			&& sourceLauncher != null && sourceLauncher.exists())
		{
			// Use a startapp launcher if it's a Java application

			// 1. copy startapp to a file named after the menu item
			// and place it in the menuDirectory.
			String launcherName = menuName;
			// strip spaces
			int i = launcherName.indexOf(" ");
			// Spaces are removed to build the launcher's file name. For example, "My App" gives
			// MyApp.exe and JExpress/MyApp.properties.
			while (i > -1)
			{
				launcherName = launcherName.substring(0, i) + launcherName.substring(i + 1);
				i = launcherName.indexOf(" ");
			}
			try {
				boolean launcherCreated = true;
				File launcherAsFile = new File(menuDirectory, launcherName + ".exe");
				String launcherAsString = launcherAsFile.getPath();
				FileSystem.copyFile(sourceLauncher, launcherAsFile);

				// 2. create a Java properties file
				String propertiesFilename = createPropertiesFile(commandPrefix, menuDirectory, menuItemDirectory, menuName, useJava, useConsole, useSwing, executableFile, commandLineArguments, launcherName);
				if (propertiesFilename != null)
				{
					// 3. put the path to the Java properties in the launcher
					log.write("    creating the launcher " + propertiesFilename);
					// The launcher is patched with the properties path, which is relative to
					// menuDirectory. The launcher and the JExpress folder must therefore stay
					// together.
					new StartAppPatcher(errorLog, launcherAsString, propertiesFilename);
				}
				else
				{
					log.write("    unable to create launcher");
					launcherCreated = false;
				}

				// 4. give the new menu item the name of the launcher
				if (launcherCreated)
				{
					log.write("  menu folder " + menuFolder);
					log.write("    menu item " + menuName);
					log.write("  install dir " + menuDirectory);
					log.write("   executable " + launcherAsFile.getName());
					log.write("    icon file " + iconFilename);
					// The menu item points at the copied launcher in menuDirectory. The command
					// itself lives in the properties file.
					windowsOS.addMenuItem(menuFolder, menuName, menuDirectory, launcherAsFile.getName(), "", "", iconFilename);
					needsToUseOldStyle = false;
				}
			} catch (Exception ex){
			}
		}

		// This path is reached when Java isn't used, when startapp.exe is unavailable, or when any
		// launcher step failed or threw.
		if (needsToUseOldStyle)
		{
			// if the launch was attempted and failed, it will come here
			boolean menuItemAdded = windowsOS.addMenuItem(
				menuFolder,
				menuName,
				menuItemDirectory,
				useJava,
				useConsole,
				useSwing,
				commandPrefix,
				executableFile,
				commandLineArguments,
				"",
				iconFilename
			);
			if (!menuItemAdded)
			{
				log.write(WindowsOS.getLastError());
			}
		}
	}

	String createPropertiesFile(
		String commandPrefix,
		String menuDirectory,
		String menuItemDirectory,
		String menuName,
		boolean useJava,
		boolean useConsole,
		boolean useSwing,
		String executableFile,
		String commandLineArguments,
		String launcherName)
	{
		String propertiesFilename = null;
		String executable = windowsOS.getExecutable(
			menuItemDirectory,
			useJava,
			useConsole,
			useSwing,
			commandPrefix,
			executableFile);
		String args = windowsOS.getArguments(
			menuItemDirectory,
			useJava,
			useConsole,
			useSwing,
			commandPrefix,
			executableFile,
			commandLineArguments);

		// 2. create a Java properties file
		log.write(" product name " + menuName);
		log.write("   executable " + executable);
		log.write("     cmd args " + args);
		PropertyList properties = new PropertyList();
		properties.setProperty("programName", menuName);
		properties.setProperty("execFilename", executable);
		properties.setProperty("args", args);
		properties.setProperty("startDir", menuItemDirectory);

		// the properties file goes in the JExpress directory under the menuDirectory
		new File(menuDirectory, "JExpress").mkdirs();

		// the returned filename is relative to the menuDirectory
		propertiesFilename = "JExpress" + File.separator
						   + launcherName
						   + ".properties";
		File propertiesFile = new File(menuDirectory, propertiesFilename);
		try {
			FileOutputStream out = new FileOutputStream(propertiesFile);
			properties.save(out, "Menu for " + menuName);
			out.close();
		} catch (Exception ex){
			propertiesFilename = null;
		}
		return propertiesFilename;
	}

	boolean extractIconFile(File iconFile, File extractDir)
	{
		JarFile jarFile = null;
		boolean ok = true;
		// The archive name is the safePackageName followed by "Jex.jar", and it is searched for in
		// the extraction directory.
		String archiveName = installer.getProperty("safePackageName")
						   + "Jex"
						   + "."
						   + "jar";
		try {
			jarFile = new JarFile(extractDir, archiveName);
			jarFile.unarchiveFileToDirectory(iconFile.getName(), extractDir);
			jarFile.close();
			jarFile = null;
			log.write(iconFile.getName() + " extracted from " + archiveName + " to " + extractDir);
		}
		catch (Exception e)
		{
			// If the jar can't be opened or lacks the icon, the installer's own resources are
			// tried next.
			if (installer.getResourceAsFile(iconFile.getName(), extractDir.getPath()))
			{
				log.write(iconFile.getName() + " extracted from resources to " + extractDir);
				ok = true;
			}
			else
			{
				ok = false;
				String msg = "Unable to extract " + iconFile.getName() + " from " + archiveName;
			}
		}
		if (jarFile != null)
		{
			try { jarFile.close(); } catch (Exception ex) {}
		}
		return ok;
	}

	/** Creates an executable script on Unix that launches the menu item.
	*	The script is named after the shortName and placed in the menuDirectory.
	*/
	void addLaunchScript(
		String menuFolder,
		String commandPrefix,
		String menuDirectory,
		String menuName,
		String shortName,
		boolean useJava,
		boolean useConsole,
		boolean useSwing,
		String executableFile,
		String commandLineArguments)
	{
		if (useJava)
		{
			executableFile = commandPrefix + executableFile;
		}
		// For Java items the full prefix is part of the command, so the classpath is adjusted over
		// the whole line.
		String command = JRE.adjustJreClasspath(executableFile + " " + commandLineArguments, menuDirectory, false, useSwing);

		log.write("    menu name " + shortName);
		log.write("    start dir " + menuDirectory);
		log.write("     use Java " + String.valueOf(useJava));
		log.write("  use console " + String.valueOf(useConsole));
		log.write("    use Swing " + String.valueOf(useSwing));
		log.write("   cmd prefix " + commandPrefix);
		log.write("   executable " + executableFile);
		log.write("     cmd args " + commandLineArguments);
		log.write("      command " + command);

		// Create the file to receive the command.
		int appNumber = 100;
		int which = 0;
		File file = new File(menuDirectory, shortName);
		// If the short name is already taken by a directory, numbered names are tried: "update0",
		// "update1", and so on up to "update99". An existing plain file is overwritten.
		while (file.exists() && file.isDirectory() && which < appNumber)
		{
			file = new File(menuDirectory,
							shortName
							+ String.valueOf(which)
							);
			which++;
		}
		// Create the script to launch the Java app
		try {
			FileOutputStream out = new FileOutputStream(file);
			PrintWriter writer = new PrintWriter(out);
			// The script changes to the start directory first, so relative classpath entries such
			// as ./JExpress/JExpressUpdater.jar resolve there.
			writer.println("cd \"" + menuDirectory + "\"");
			writer.println(command);
			writer.close();
			out.close();
			// Mode 0744 makes the script executable by its owner only.
			Exec.runCommand("chmod 0744 \"" + file.getPath() + "\"");
		}
		catch (Exception e)
		{
			installer.logException(this, "Unable to create script", e);
		}
	}

	boolean needUpdater()
	{
		return !installer.getPropertyList().getBooleanProperty("autoupdateNever");
	}

	/** When auto-update on demand is chosen, a special menu item is added
	*	which allows you to check for updates on demand.
	*/
	void createUpdateOnDemandMenu(String menuFolder)
	{
		if (installer.getPropertyList().getBooleanProperty("autoupdateOnDemand"))
		{
			// add the JExpressUpdater process
			String updaterClasspath = getUpdaterClasspath();
			String javaCommandPrefix = getCommandPrefix(updaterClasspath);

			String installDirectory = getApplicationDirectory();
			String startDirectory = installDirectory;
			String menuName = "Update " + menuFolder; // used as the name in the menu
			String shortName = "update"; // used to create a script file name on Unix
			boolean useJavaCommandPrefix = true;
			boolean runInConsole = false;	// Java GUI app, not console
			boolean useSwing = useJavaCommandPrefix;	// always use Swing if java runs the app
			String iconFilename = "";		// destination

			// extract the ico file to the JExpress directory
			File destination = new File(installDirectory, "JExpress");
			destination.mkdirs();
			File icon = new File(destination + File.separator + "jexupd.ico");
			try {
				// The icon is read from the updater jar copied into JExpress, so installUpdater
				// must have run before this.
				JarFile jarFile = new JarFile(destination, "JExpressUpdater.jar");
				jarFile.unarchiveFileToDirectory("jexupd.ico", destination);
				jarFile.close();
			}
			catch (Exception ex)
			{
				log.write( "unable to get icon file "
					+ "jexupd.ico"
					+ " from "
					+ destination.getPath()
					+ "JExpressUpdater.jar");
			}
			// The icon path is set even when extraction failed. addMenuItem then drops it if the
			// file is missing.
			iconFilename = icon.getPath();
			String commandLineArguments = getUpdateOnDemandCommandLineArguments();
			addMenuItem(
				menuFolder,
				javaCommandPrefix,
				installDirectory,
				startDirectory,
				menuName,
				shortName,
				useJavaCommandPrefix,
				runInConsole,
				useSwing,
				"com.valbeza.JExpress.Updater.JUpdate",
				commandLineArguments,
				"",	// ICNS filename
				iconFilename);
		}
	}

	/** Copies the updater (JExpressUpdater.jar) to the JExpress directory
	*	and sets the JExpressUpdater properties in JExpress/update.control.
	*/
	void installUpdater()
	{
		// This runs only once per installer. The flag is set even after a failure, so it is never
		// retried.
		if (!updaterInstalled)
		{
			try
			{
				// the updater jar in the temp directory
				File jar = TempFiles.getFile(getUpdaterJarFilename());
				// copy the updater jar to the JExpress directory
				File to = new File(getApplicationDirectory(), "JExpress");
				to.mkdirs();
				FileSystem.copyFile(jar.getPath(), to.getPath());

				// load update.control from JExpress/update.control
				updateProperties = new PropertyList();
				boolean loaded = loadUpdatePropertyList(to);
				if (!loaded)
				{
					// A fresh update.control starts with empty credentials, while values already
					// in an existing file are kept.
					updateProperties.setProperty("userName", "");
					updateProperties.setProperty("password", "");
				}

				// Only the image's file name is stored. The updater looks for it by name, not by
				// its path at install time.
				File from = new File(installer.getPropertyList().getProperty("installImageFilename", "jexupd.jpg"));
				updateProperties.setProperty("packageName", installer.getPropertyList().getProperty("packageName"));
				updateProperties.setProperty("updateImageFilename", from.getName());
				updateProperties.setProperty("updateImagePosition", installer.getPropertyList().getProperty("installImagePosition", "North"));
				updateProperties.setProperty("updateButtonsPosition", installer.getPropertyList().getProperty("installButtonsPosition", "South"));
				updateProperties.setBooleanProperty("nativeLookAndFeel", installer.getPropertyList().getBooleanProperty("nativeLookAndFeel", true));
				updateProperties.setBooleanProperty("metalLookAndFeel", installer.getPropertyList().getBooleanProperty("metalLookAndFeel", false));
				updateProperties.setProperty("customBeforeUpdate", installer.getPropertyList().getProperty("customBeforeUpdate", ""));
				updateProperties.setProperty("customAfterGetFileList", installer.getPropertyList().getProperty("customAfterGetFileList", ""));
				updateProperties.setProperty("customAfterFilesCompared", installer.getPropertyList().getProperty("customAfterFilesCompared", ""));
				updateProperties.setProperty("customAfterFilesDownloaded", installer.getPropertyList().getProperty("customAfterFilesDownloaded", ""));
				updateProperties.setProperty("customAfterUpdate", installer.getPropertyList().getProperty("customAfterUpdate", ""));
				updateProperties.setProperty("textFileExtensions", installer.getPropertyList().getProperty("textFileExtensions", ""));

				// save update.control to JExpress/update.control
				saveUpdatePropertyList(to);
			}
			catch (Exception ex)
			{
				installer.logException(this, "Unable to install auto-update.", ex);
			}
			updaterInstalled = true;
		}
	}

	private boolean loadUpdatePropertyList(File directory)
	{
		boolean success;
		try {
			FileInputStream in = new FileInputStream(updatePropertiesFilename(directory));
			if (in != null)
			{
				updateProperties.load(in);
				in.close();
				success = true;
			}
			else
			{
				success = false;
			}
		} catch (Exception ex) {
			success = false;
		}
		return success;
	}

	/** Saves the update properties.
	*/
	public boolean saveUpdatePropertyList(File directory)
	{
		boolean success = false;
		String filename = updatePropertiesFilename(directory);
		try {
			FileOutputStream out = new FileOutputStream(filename);
			updateProperties.save(out, "JExpress Update Properties");
			out.close();
			success = true;
		} catch (Exception ex) {
			log.write("unable to save update properties " + filename);
		}
		return success;
	}

	/** Returns the name and location of the .control file with the update
	*	properties.
	*/
	String updatePropertiesFilename(File location)
	{
		return new File(location, "update.control").getPath();
	}

	String getCommandPrefix(String classpath)
	{
		return getCommandPrefix(classpath, false);
	}

	/** Returns the command prefix used to run a Java app:
	*	the quoted executable, the JVM parameters and the classpath.
	*/
	String getCommandPrefix(String classpath, boolean runInConsole)
	{
		String commandName = installer.getProperty("jvmCommandName", "");
		String javaHome = JRE.getJavaHome();
		// The Java home is normalised here for the log only. The executable comes from
		// JRE.getNativeExecutable.
		if (!javaHome.endsWith(File.separator))
		{
			javaHome = javaHome + File.separator;
		}
		log.write("jvm command name is " + commandName);
		log.write("javaHome is " + javaHome);
		String executable = JRE.getNativeExecutable(commandName, runInConsole);
		log.write("executable is " + executable);
		if (OS.isWindows())
		{
			// use the short path on Windows
			String shortCommand = windowsOS.getAncientShortPath(executable);
			if (shortCommand != null && shortCommand.length() > 0)
			{
				executable = shortCommand;
			}
		}

		// JVM parameters
		String jvmParameters = installer.getProperty("installJvmParameters", "");
		if (jvmParameters.length() > 0 && !jvmParameters.endsWith(" "))
		{
			jvmParameters = jvmParameters + " ";
		}

		// The result looks like "\"<java>\" <jvm params> -cp \"<classpath>\" " and always ends in
		// a space.
		return "\"" + executable + "\"" + " "
				+ jvmParameters
				+ "-cp \"" + classpath + "\"" + " ";
	}

	String getClasspath()
	{
		String classpath;
		if (installer.getPropertyList().getBooleanProperty("autoupdateEveryStartup"))
		{
			// put JExpress/JExpressUpdater.jar at the front of the classpath
			classpath = getUpdaterClasspath() + File.pathSeparator + installer.getUserClasspath();
			log.write("classpath with auto-update is " + classpath);
		}
		else
		{
			classpath = installer.getUserClasspath();
			log.write("classpath is " + classpath);
		}

		return classpath;
	}

	String getUpdaterClasspath()
	{
		// This path is relative to the start directory, for example
		// ./JExpress/JExpressUpdater.jar, so the item must start in the install directory.
		return "." + File.separator
					+ "JExpress"
					+ File.separator
					+ getUpdaterJarFilename();
	}

	String getCurrentDir()
	{
		String dir = getApplicationDirectory();
		if (OS.isWindows())
		{
			// On Windows the short path usually has no blanks, so quoting applies mainly to other
			// systems.
			dir = windowsOS.getAncientShortPath(dir);
		}
		// quote it if it contains a blank
		if (dir.indexOf(" ") != -1)
		{
			dir = '"' + dir + '"';
		}
		return dir;
	}

	boolean getUseJavaCommandPrefix(PropertyList propertyList)
	{
		return propertyList.getBooleanProperty("useJavaCommandPrefix");
	}

	boolean getUseJavaConsole(PropertyList propertyList)
	{
		// Items default to no console and to Swing unless the menu definition says otherwise.
		return propertyList.getBooleanProperty("useJavaConsole", false);
	}

	boolean getUseSwing(PropertyList propertyList)
	{
		return propertyList.getBooleanProperty("useSwing", true);
	}

	/**
	 * This is true only for Java items while updating at every startup. In that case the updater
	 * class replaces the app's executable and arguments.
	 */
	boolean autoupdateEveryStartup(PropertyList propertyList)
	{
		return installer.getPropertyList().getBooleanProperty("autoupdateEveryStartup")
				&& getUseJavaCommandPrefix(propertyList);
	}

	String getExecutableFile(PropertyList propertyList)
	{
		String executableToRun;
		if (autoupdateEveryStartup(propertyList))
		{
			executableToRun = "com.valbeza.JExpress.Updater.JUpdate";
		}
		else
		{
			executableToRun = propertyList.getProperty("executableFile");
		}
		return executableToRun;
	}

	String getCommandLineArguments(PropertyList propertyList)
	{
		String commandLineArguments;
		if (autoupdateEveryStartup(propertyList))
		{
			commandLineArguments = getUpdateEveryStartupCommandLineArguments(propertyList);
		}
		else
		{
			commandLineArguments = propertyList.getProperty("commandLineArguments", "");
		}
		return commandLineArguments;
	}

	String getUpdateOnDemandCommandLineArguments()
	{
		// "updates" is appended under the download URL. For example, a base of "dist" gives
		// "dist/updates".
		String updateUrl = installer.getProperty("downloadUrl");
		if (!updateUrl.endsWith("/"))
		{
			updateUrl = updateUrl + "/";
		}
		updateUrl = updateUrl + "updates";

		return getCurrentDir()
				+ " " + "\"" + updateUrl + "\"";
	}

	String getUpdateEveryStartupCommandLineArguments(PropertyList propertyList)
	{
		// The arguments are the app directory, the update URL, and then the real executable and
		// its arguments, each quoted so JUpdate can launch the app afterwards.
		return getUpdateOnDemandCommandLineArguments()
				+ " "
				+ "\"" + propertyList.getProperty("executableFile") + "\""
				+ " " + "\"" + propertyList.getProperty("commandLineArguments", "") + "\"";
	}

	String getUpdaterJarFilename()
	{
		return "JExpressUpdater" + "." + "jar";
	}

	String getApplicationDirectory()
	{
		return installer.getProperty("applicationDirectory");
	}

	PropertyList getPropertyList()
	{
		return installer.getPropertyList();
	}
	/**********************************************************/
	/********************* Constructors ***********************/
	/**********************************************************/

	CustomMenuInstaller(JExpressInstaller installer, Log errorLog)
	{
		this.installer = installer;
		this.errorLog = errorLog;
		// Menu actions go to a separate "menus" log, while errorLog is passed on to the launcher
		// patcher.
		log = new Log("menus");
	}
}
