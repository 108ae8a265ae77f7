package com.valbeza.runtime;

import java.io.File;

public class JRE {

  static final String Quote = "\"";
  static final String Dot = ".";

  static public final String SwingJarFilename = "swingall.jar";

  // Debugging.
  static final boolean debugging = false;

  // Cached values.
  static String swingPath = null;
  static String javaHome = null;
  static String javaVersion = null;

  /**
   * Returns the running JVM's java.home, made canonical where possible. It always ends with a
   * separator, so "bin" or "lib" can be appended directly.
   */
  public static String getActiveJavaHome() {
    String javaHome = System.getProperty("java.home");
    File javaHomeFile = new File(javaHome);
    try {
      javaHome = javaHomeFile.getCanonicalPath();
    } catch (Exception ignore) {
      javaHome = javaHomeFile.getAbsolutePath();
    }
    if (!javaHome.endsWith(File.separator)) {
      javaHome = javaHome+File.separator;
    }
    return(javaHome);
  }

  public static String getJavaHome() {
    // An empty value counts as unset. The version is recorded only when the home comes from the
    // running JVM.
    if ((javaHome == null) || (javaHome.length() <= 0)) {
			javaHome = getActiveJavaHome();
			javaVersion = System.getProperty("java.version");
    }
    return(javaHome);
  }

  /**
   * Null until getJavaHome runs, "" after setJavaHome(String), and otherwise the value that was
   * passed.
   */
  public static String getJavaVersion() {
    return(javaVersion);
  }

  /**
   * A path that is not an existing directory is ignored and the cached home is kept.
   */
  public static void setJavaHome(String javaHome) {
    File javaHomeFile = new File(javaHome);
    if (javaHomeFile.exists() && javaHomeFile.isDirectory()) {
      JRE.javaHome = javaHome;
      if (!JRE.javaHome.endsWith(File.separator)) {
				JRE.javaHome = JRE.javaHome+File.separator;
      }
      // We don't know the active java version; make sure the current underlying value can't be used.
      javaVersion = "";
    }
  }

  /**
   * The path is stored as given, so it needs a trailing separator for the "bin" and "lib" paths
   * built from it.
   */
  public static void setJavaHome(String javaHome, String javaVersion) {
    File javaHomeFile = new File(javaHome);
    if (javaHomeFile.exists() && javaHomeFile.isDirectory()) {
      JRE.javaHome = javaHome;
      JRE.javaVersion = javaVersion;
    }
  }

  /**
   * Get the path to a Java executable file, either jrew.exe or jre.exe.
   * jrew.exe is used if it exists, and console is false.
   * The path is based on the java home directory.
   * The path to the executable might contain blanks and so
   * must be quoted when used as a command.
   *
   * @param baseName exec file base name (e.g. "jre", "java")
   * @return full path to the given exec file
   */
  public static String getNativeExecutable(String baseName) {
    return getNativeExecutable(baseName, false);
  }

  /**
   * If no file is found, "jre" falls back to java in the same bin directory and then to the bare
   * name "jre". Any other base name yields an empty string, or ".exe" on Windows.
   */
  public static String getNativeExecutable(String baseName, boolean console) {
    String exec;
    if ((baseName == null) || (baseName.length() <= 0)) {
      baseName = "jre";
    }
    exec = getNativeExecBaseName(baseName);
    if ((exec == null) || (exec.length() <= 0)) {
      // Try finding java.exe instead of jre.exe.
      if (baseName.equalsIgnoreCase("jre")) {
				exec = getNativeExecBaseName("java");
				if ((exec == null) || (exec.length() <= 0)) {
					exec = baseName;
				}
      }
    }
    if (OS.isWindows()) {
      // GUI launches prefer the "w" variant, e.g. javaw.exe, which runs without a console window.
      if (!console) {
				// Check for the console-less version, e.g. jrew.exe.
				File jrewFile = new File(exec+"w.exe");
				if (jrewFile.exists()) {
					exec = exec+"w";
				}
      }
      if (!exec.endsWith(".exe")) {
				// Add the .exe extension.
				exec = exec+".exe";
      }
    }
    return(exec);
  }

  /**
   * Example: with home "/opt/jdk/" and "java" this gives "/opt/jdk/bin/java", returned without an
   * extension if that file or its .exe or .bin form exists. Otherwise the result is "".
   */
  public static String getNativeExecBaseName(String baseName) {
    String filename;
    if ((baseName == null) || (baseName.length() <= 0)) {
      baseName = "jre";
    }
    filename = getJavaHome()+"bin";
    filename = filename+File.separator+baseName;
    // Make sure the executable exists, with no extension, as .exe or as .bin.
    if (!(new File(filename)).exists()) {
      File file = new File(filename+".exe");
      if (!(file.exists())) {
				file = new File(filename+".bin");
				if (!(file.exists())) {
					filename = "";
				}
      }
    }
    return(filename);
  }

  /**
   * Get the beginning of a java command for running an application.
   *
   * @param baseName name of exec to be used (e.g. "jre" or "java")
   * @return command from exec to start of classpath
   */
  public static String getCommandPrefix(final String baseName) {
    return(getCommandPrefix(baseName, null));
  }

  /**
   * Get the beginning of a java command for running an application.
   *
   * @param baseName name of exec to be used (e.g. "jre" or "java")
   * @param localClasspath optional app-specific classpath; may be null or empty; can be multiple directories or jar files seperated by semicolon or colon
   * @return command from exec to end of classpath
   */
  public static String getCommandPrefix(final String baseName,
						final String localClasspath) {
    return getCommandPrefix(baseName, localClasspath, false);
  }

  /**
   * Get the beginning of a java command for running an application.
   *
   * @param baseName name of exec to be used (e.g. "jre" or "java")
   * @param localClasspath optional app-specific classpath; may be null or empty; can be multiple directories or jar files seperated by semicolon or colon
   * @param console true if Java is to have non-GUI features of a console
   * @return command from exec to end of classpath
   */
  public static String getCommandPrefix(final String baseName,
						final String localClasspath,
						final boolean console) {
    // e.g. "C:\Program Files\Java\jre1.3.1_01\bin\jre" -cp "C:\Program Files\Java\jre1.3.1_01\lib\swingall.jar;C:\craft\code"
    String swingPath = getSwingPath();
    String prefix;		// e.g. combo of javaExecutable and classpath args
    // The swing jar leads the classpath only if it exists. The closing quote is left off so a
    // local classpath can be added inside the same quotes. Example result: "C:\jdk\bin\java.exe"
    // -cp "C:\jdk\lib\swingall.jar;C:\app" followed by a space.
    if (new File(swingPath).exists()) {
      prefix = "\""+getNativeExecutable(baseName, console)+"\" -cp \""+swingPath;
    } else {
      prefix = "\""+getNativeExecutable(baseName, console)+"\" -cp \"";
    }
    if ((localClasspath != null) && (localClasspath.length() > 0)) {
      // Without the swing jar the classpath starts with a separator, e.g. -cp ";C:\app".
      prefix = prefix+File.pathSeparator+localClasspath;
    }
    // We do the quote here since we don't know the order of the arguments when building the entire command
    prefix = prefix+"\" ";
    return(prefix);
  }

  public static void runCommand(final String command) throws Exception {
    runCommand(command, (String)null);
  }

  public static void runCommand(final String command,
				final String fromDir) throws Exception {
    runCommand(command, null, fromDir);
  }

  public static void runCommand(final String command,
				final File fromDirFile) throws Exception {
    runCommand(command, null, fromDirFile);
  }

  public static void runCommand(final String command,
				final String localClasspath,
				final String fromDir) throws Exception {
    if ((fromDir != null) && (fromDir.length() > 0)) {
      runCommand(command, localClasspath, new File(fromDir));
    } else {
      runCommand(command, localClasspath, (File)null);
    }
  }

  /**
   * Puts the java executable and classpath before the command, then runs it and waits, in
   * fromDirFile when one is given.
   */
  public static void runCommand(final String command,
	final String localClasspath,
	final File fromDirFile) throws Exception {
    debug("Command: "+command);
    String commandPrefix;		// e.g. path to java and classpath args
    if (localClasspath != null) {
      debug("Local classpath: "+localClasspath);
    }
    commandPrefix = getCommandPrefix("jre", localClasspath);
    // Build a complete command string.
    String newCommand = commandPrefix+command;  // java -jar CraftApp.jar command
    if (fromDirFile == null) {
      Exec.runCommand(newCommand);
    } else {
      debug("Directory: "+fromDirFile.getPath());
      Exec.runCommand(newCommand, fromDirFile);
    }
  }

  public static void launchCommand(final String command,
				   final String localClasspath,
				   final File fromDirFile) throws Exception {
    debug("Command: "+command);
    String commandPrefix;		// e.g. path to java and classpath args
    if (localClasspath != null) {
      debug("Local classpath: "+localClasspath);
    }
    commandPrefix = getCommandPrefix("jre", localClasspath);
    // Build a complete command string.
    String newCommand = commandPrefix+command;
    if (fromDirFile == null) {
      Exec.launchCommand(newCommand);
    } else {
      debug("Directory: "+fromDirFile.getPath());
      // On Unix the launch stays in the current directory. Leading dots in the classpath are
      // rewritten to fromDirFile instead, so relative entries still resolve.
      if (OS.isUnix()) {
				newCommand = adjustJreClasspath(newCommand, fromDirFile.getPath(), true);
				debug("Command after classpath adjustment: "+newCommand);
				Exec.launchCommand(newCommand);
      } else {
				Exec.launchCommand(newCommand, fromDirFile.getPath());
      }
    }
  }

  /**
   * The third argument is passed on as adjustDots, and the swing jar is always added.
   */
  public static String adjustJreClasspath(String command, final String dir, final boolean inlineCommand) {
    return(adjustJreClasspath(command, dir, inlineCommand, true));
  }

  /**
   * Change dots to quoted current directory in java classpath; fix file separators; add "swingall.jar" path if it exists.
   *
   * @param adjustDots true to change leading dots of classpath items to the given directory
   */
  public static String adjustJreClasspath(String command,
					  final String dir,
					  final boolean adjustDots,
					  final boolean addSwingPath) {
    final String JRE = "jre";
    final String JAVA = "java";
    final String CP = " -cp ";
    // Convert: <javaPath> -cp ".:<jrejarfiles>" <args>
    // To: <javaPath> -cp "<fully qualified dir>:<jrejarfiles>" <args>
    debug("command before adjustment: "+Quote+command+Quote);
    String lcCommand = command.toLowerCase();
    // The search ignores case. The first "jre", or failing that "java", must come before " -cp ";
    // otherwise the classpath is left alone and only the separators are changed.
    int cpIndex = lcCommand.indexOf(CP);
    int jreIndex = lcCommand.indexOf(JRE);
    if (jreIndex < 0) {
      jreIndex = lcCommand.indexOf(JAVA);
    }
    // This is where the classpath has jars, e.g. ".:../../lib/rt.jar:../../lib/font.properties"
    if ((jreIndex >= 0) && (jreIndex < cpIndex)) {
      String preamble; // everything before first jar path (including -cp)
      String classpath = "";
      String postamble;
      preamble = command.substring(0, cpIndex+CP.length()); // e.g. "/usr/j2sdk1.4.1_01/jre/bin/jre -cp"
      postamble = command.substring(cpIndex+CP.length()); // e.g. "".:../../lib/rt.jar" MainAppclass"
      // A quoted classpath ends at the next double quote, and an unquoted one at the first space.
      // If no end is found, the classpath stays empty and the rest of the command follows it
      // unchanged.
      if (postamble.startsWith("\"")) { // is first path quoted? If so, then just take what's in the quotes
				int nextDblQuoteIndex = postamble.indexOf("\"", 1);
				if (nextDblQuoteIndex > 0) {
					classpath = postamble.substring(1, nextDblQuoteIndex);
					postamble = postamble.substring(nextDblQuoteIndex+1);
				} else {
					debug("adjustJreClasspath: Mismatched quotes: "+command);
				}
      } else {
				int spaceIndex = postamble.indexOf(' ');
				if (spaceIndex > 0) {
					classpath = postamble.substring(0, spaceIndex);
					postamble = postamble.substring(spaceIndex); // includes space, java class, and other args
				} else {
					debug("adjustJreClasspath: No class to run: "+command);
				}
      }
      // Change dots in classpath to fully qualified dir.
      if (adjustDots) {
				classpath = changeDotsToCurrentDirectory(classpath, dir);
      }
      if (addSwingPath) {
				// Add swing path if it exists.
				String shortSwingPath = getSwingPath().trim();
				if (new File(shortSwingPath).exists()) {
					// On Windows the jar path is replaced by its short form when one is returned,
					// which keeps blanks out of the classpath.
					if (OS.isWindows() && (swingPath.length() > 0)) {
						String shorty = (new WindowsOS()).getAncientShortPath(shortSwingPath);
						if ((shorty != null) && (shorty.length() > 0)) {
							shortSwingPath = shorty;
						}
					}
				} else {
					shortSwingPath = "";
				}
				if (shortSwingPath.length() > 0) {
					debug("classpath before swing: "+Quote+classpath+Quote);
					classpath = classpath.trim()+File.pathSeparator+shortSwingPath;
					debug("classpath after swing: "+Quote+classpath+Quote);
				} else {
					debug("no swing path found");
				}
      }
      // Put it all back together.
      // Put double quotes around full path classpath (needed if there are spaces in path).
      command = preamble+Quote+classpath+Quote+postamble;
    }
    // Fix file separators.
    command = command.replace('/', File.separatorChar);
    command = command.replace('\\', File.separatorChar);
    debug("command after adjustment: "+Quote+command+Quote);
    return(command);
  }

  /**
   * Example on Unix with dir "/home/a": ".:./lib/x.jar:/opt/y.jar" becomes
   * "/home/a:/home/a/lib/x.jar:/opt/y.jar". Only the first character of an item is replaced.
   */
  static String changeDotsToCurrentDirectory(String classpath, final String dir) {
    String dirString;
    if (OS.isWindows()) {
      String shorty = (new WindowsOS()).getAncientShortPath(dir);
      if ((shorty != null) && (shorty.length() > 0)) {
				dirString = shorty;
      } else {
				dirString = dir;
      }
    } else {
			dirString = dir;
    }
    // Only replace dots at the beginning of the classpath or of a classpath item.
    if (classpath.startsWith(Dot)) {
      classpath = dirString+classpath.substring(1);
    }
    // Replace the leading dots of all remaining classpath items.
    String delimitedItem;
    String newItem;
    String delim;
    int beginIndex = 0;
    int endIndex;
    delim = File.pathSeparator; // ":" or ";"
    endIndex = classpath.indexOf(delim);
    while (endIndex >= 0) {
      delimitedItem = classpath.substring(endIndex+delim.length());
      if (delimitedItem.startsWith(Dot)) {
				classpath = classpath.substring(0, endIndex)+delim+dirString+delimitedItem.substring(Dot.length());
				// Skips past the inserted directory, so a dot inside it is not taken as the start
				// of an item.
				endIndex += dirString.length();
      }
      // Move past the last delim.
      beginIndex = endIndex+delim.length();
      endIndex = classpath.indexOf(delim, beginIndex);
    }
    return(classpath);
  }

  public static void setSwingPath(String newSwingPath) {
    swingPath = newSwingPath;
  }

  /**
   * Defaults to <javaHome>lib/swingall.jar on first use and keeps it; after setSwingPath(null) the
   * default is rebuilt on the next call.
   */
  public static String getSwingPath() {
    if (swingPath == null) {
      swingPath = getJavaHome()+"lib"+File.separator+SwingJarFilename;
    }
    return(swingPath);
  }

  /**
   * Debug messages are discarded.
   */
  static void debug(String msg) {
  }

  // TEST
  public static void main(String[] args) {
    try {
      JRE.runCommand("dir >test.zos");
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

}
