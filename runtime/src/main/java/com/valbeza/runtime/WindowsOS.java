package com.valbeza.runtime;

import com.valbeza.io.TempFiles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Windows' short paths, registry and Start menu, through Windows' own commands (cmd, reg and
 * cscript). Each command's output is read back; a failure leaves its message in getLastError.
 */
public class WindowsOS {

  /**
   * Shared by all instances; it is set only on failure, so it keeps the last message even after
   * later commands succeed.
   */
  static String lastError = "";

  public WindowsOS() {
  }

  /**
   * The message of the last command that failed.
   */
  public static String getLastError() {
    return lastError;
  }

  /**
   * The 8.3 form of the path, e.g. "C:\Program Files\x" gives "C:\PROGRA~1\x"; null when it can't
   * be had.
   */
  public String getAncientShortPath(final String path) {
    // At a cmd /c prompt the loop variable takes one percent sign; %~sI gives its short form, @
    // stops cmd echoing the command, and the quotes keep a path with blanks one item.
    String output = run(new String[] {"cmd", "/c", "for %I in (\""+path+"\") do @echo %~sI"});
    if (output == null || output.trim().length() == 0) {
      return null;
    }
    return lines(output)[0].trim();
  }

  /**
   * The data of the named value under the key; null when it is absent. reg query prints the
   * value as a line "    name    REG_SZ    data".
   */
  public String queryWindowsRegistry(final String key, final String name) {
    // When the key or value is absent reg exits with an error, so run gives null.
    String output = run(new String[] {"reg", "query", key, "/v", name});
    if (output == null) {
      return null;
    }
    String[] lines = lines(output);
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i].trim();
      int typeIndex = line.indexOf("REG_");
      // Skips the other lines, such as the key's own name. Example: "Path    REG_SZ    C:\x" has
      // "REG_" at 8, past the name's 4 characters.
      if (line.startsWith(name) && typeIndex > name.length()) {
        String rest = line.substring(typeIndex);
        int dataIndex = rest.indexOf(' ');
        // The data follows the first blank after the type: "REG_SZ    C:\x" gives "C:\x"; blanks
        // around the data are lost, and a type with nothing after it gives "".
        return (dataIndex < 0) ? "" : rest.substring(dataIndex).trim();
      }
    }
    return null;
  }

  public boolean addWindowsRegistry(final String key, final String name, final String data) {
    return addRegistryValue(key, name, "REG_SZ", data);
  }

  public boolean addWindowsRegistry(final String key, final String name, final Integer data) {
    // A null data throws NullPointerException; reg gets the number as decimal text.
    return addRegistryValue(key, name, "REG_DWORD", data.toString());
  }

  /**
   * reg add with /f overwrites a value that is already there.
   */
  public boolean replaceWindowsRegistry(final String key, final String name, final String data) {
    return addRegistryValue(key, name, "REG_SZ", data);
  }

  boolean addRegistryValue(final String key, final String name, final String type, final String data) {
    // Only the exit status counts; the output is dropped.
    return run(new String[] {"reg", "add", key, "/v", name, "/t", type, "/d", data, "/f"}) != null;
  }

  /**
   * Adds a shortcut name.lnk to the folder in the Start menu's Programs. The executable is taken
   * in startDir unless it is a full path. The icns file is for other systems and isn't used.
   */
  public boolean addMenuItem(final String folder,
			     final String name,
			     final String startDir,
			     final String executable,
			     final String arguments,
			     final String icnsFilename,
			     final String iconFilename) {
    File target = new File(executable);
    if (!target.isAbsolute()) {
      target = new File(startDir, executable);
    }
    File script = TempFiles.getFile("_menuitem.vbs");
    try {
      PrintWriter writer = new PrintWriter(new FileWriter(script.getPath()));
      writer.println("Set shell = WScript.CreateObject(\"WScript.Shell\")");
      writer.println("Set fso = WScript.CreateObject(\"Scripting.FileSystemObject\")");
      // Each value inside a VBScript string goes through vbs, since a lone double quote would end
      // the string.
      writer.println("folder = shell.SpecialFolders(\"Programs\") & \"\\"+vbs(folder)+"\"");
      writer.println("If Not fso.FolderExists(folder) Then fso.CreateFolder(folder)");
      writer.println("Set link = shell.CreateShortcut(folder & \"\\"+vbs(name)+".lnk\")");
      writer.println("link.TargetPath = \""+vbs(target.getPath())+"\"");
      writer.println("link.Arguments = \""+vbs(arguments)+"\"");
      writer.println("link.WorkingDirectory = \""+vbs(startDir)+"\"");
      if (iconFilename != null && iconFilename.length() > 0) {
        writer.println("link.IconLocation = \""+vbs(iconFilename)+"\"");
      }
      writer.println("link.Save");
      writer.close();
      TempFiles.add(script.getPath());
    } catch (Exception e) {
      lastError = "Unable to write "+script.getPath()+": "+e;
      return false;
    }
    // //nologo keeps cscript's banner out of the output.
    return run(new String[] {"cscript", "//nologo", script.getPath()}) != null;
  }

  public boolean addMenuItem(final String folder,
			     final String name,
			     final String startDir,
			     final boolean useJava,
			     final boolean useConsole,
			     final boolean useSwing,
			     final String commandPrefix,
			     final String executableFile,
			     final String commandLineArguments,
			     final String icnsFilename,
			     final String iconFilename) {
    return addMenuItem(folder, name, startDir,
		       getExecutable(startDir, useJava, useConsole, useSwing, commandPrefix, executableFile),
		       getArguments(startDir, useJava, useConsole, useSwing, commandPrefix, executableFile, commandLineArguments),
		       icnsFilename, iconFilename);
  }

  /**
   * For a Java item the executable that the command prefix starts with, unquoted; otherwise the
   * executable file in startDir.
   */
  public String getExecutable(final String startDir,
			      final boolean useJava,
			      final boolean useConsole,
			      final boolean useSwing,
			      final String commandPrefix,
			      final String executableFile) {
    if (useJava) {
      // Example: the prefix "\"C:\Java\bin\java\" -cp x " gives C:\Java\bin\java; the quotes
      // become blanks and are trimmed away.
      return commandPrefix.substring(0, getExecutableEnd(commandPrefix)).replace('"', ' ').trim();
    }
    return startDir+File.separator+executableFile;
  }

  /**
   * For a Java item the rest of the command prefix, then the class and its arguments; otherwise
   * the arguments.
   */
  public String getArguments(final String startDir,
			     final boolean useJava,
			     final boolean useConsole,
			     final boolean useSwing,
			     final String commandPrefix,
			     final String executableFile,
			     final String commandLineArguments) {
    if (useJava) {
      // Example: prefix "java -cp x ", class "Main" and no arguments give "-cp x Main"; the trim
      // drops the blank left by the empty arguments.
      return (commandPrefix.substring(getExecutableEnd(commandPrefix)).trim()+" "+executableFile+" "+commandLineArguments).trim();
    }
    return commandLineArguments;
  }

  /**
   * Where the executable ends: after its closing quote when it is quoted, else at the first blank.
   */
  static int getExecutableEnd(final String commandPrefix) {
    String prefix = commandPrefix.trim();
    // The end is counted in the untrimmed prefix: for "  \"a b\" -cp" the offset is 2 and the
    // quoted part ends at 5, giving 7.
    int offset = commandPrefix.indexOf(prefix);
    int end = prefix.startsWith("\"") ? prefix.indexOf('"', 1)+1 : prefix.indexOf(' ');
    // end is 0 or less when there is no blank or the opening quote is never closed; then the whole
    // prefix is the executable.
    return offset+((end <= 0) ? prefix.length() : end);
  }

  /**
   * The output's lines that aren't blank.
   */
  static String[] lines(final String output) {
    StringTokenizer tokenizer = new StringTokenizer(output, "\r\n");
    Vector lines = new Vector();
    while (tokenizer.hasMoreTokens()) {
      String line = tokenizer.nextToken();
      if (line.trim().length() > 0) {
        lines.addElement(line);
      }
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /**
   * Doubles the double quotes, the escape inside a VBScript string.
   */
  static String vbs(final String text) {
    // Example: say "hi" becomes say ""hi"". A null text throws NullPointerException.
    StringBuffer escaped = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      escaped.append(text.charAt(i));
      if (text.charAt(i) == '"') {
        escaped.append('"');
      }
    }
    return escaped.toString();
  }

  /**
   * Runs the command and returns what it printed; null, with the message kept for getLastError,
   * when it can't be run or doesn't exit with 0.
   */
  String run(final String[] command) {
    try {
      Process process = Runtime.getRuntime().exec(command);
      // Closes the command's input, so a command that reads it sees the end at once rather than
      // waiting.
      process.getOutputStream().close();
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      StringBuffer output = new StringBuffer();
      String line;
      while ((line = reader.readLine()) != null) {
        output.append(line).append('\n');
      }
      reader.close();
      // Waits only after the output is read to its end, so the command can't stall on a full
      // output pipe first.
      if (process.waitFor() != 0) {
        lastError = command[0]+" "+command[1]+" failed: "+output;
        return null;
      }
      return output.toString();
    } catch (Exception e) {
      // Also reached when the command can't be started at all.
      lastError = command[0]+" "+command[1]+" failed: "+e;
      return null;
    }
  }

}
