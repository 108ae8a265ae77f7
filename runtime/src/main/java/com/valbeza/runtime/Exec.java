package com.valbeza.runtime;

import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Utility to run a command, optionally from a given directory.
 *
 * @see com.valbeza.runtime.JRE
 */
public class Exec {

	static final boolean debugging = false;

	static Log execLog = null;

	public static final String WindowsCommandFilename = "_tempcmd.bat";
	public static final String UnixCommandFilename = ".tmpjcmd";

	/**
	 * The Windows batch file echoes this token as its last line, so logProcessOutput can stop
	 * reading standard output once the command has finished writing.
	 */
	static final String EndOfStreamToken = "qzEOSqz";

	/**
	 * This is static state shared by all callers. It is set only while launchCommand(command,
	 * fromDir) builds and runs its batch file. It makes getWindowsCommand add the end-token echo,
	 * and makes launchCommand(String) log output instead of waiting.
	 */
	static boolean launchBatchCommand = false;

  public Exec() {
  }

  public static void runCommand(final String command,
				final String fromDir) throws Exception {
    runCommand(command, new File(fromDir));
  }

  /**
   * Wraps the command in a temporary script that changes to the directory, runs the script and
   * waits, then deletes it. On a platform that is neither Windows nor Unix the command runs
   * unwrapped in the current directory.
   */
  public static void runCommand(final String command,
				final File fromDirFile) throws Exception {
    String batchCommand = command;
    log("runCommand: "+command);
    log("      from: "+fromDirFile.getPath());
    // Start a command in the specified directory file.
    if (OS.isWindows()) {
      batchCommand = getWindowsCommand(command, fromDirFile.getPath());
    } else if (OS.isUnix()) {
      batchCommand = getUnixCommand(command, fromDirFile.getPath());
    }
    log("batchCommand: "+batchCommand);
    runCommand(batchCommand);
    removeCommandFile();
  }

  public static void runCommand(final String command) throws Exception {
    // Start a command in the current directory.
    String[] args = getCommandArray(command);
    if (args != null && args.length > 0) {
      runCommand(args);
    }
  }

  /**
   * Blocks until the process exits. The exit value is only logged, so a failing command does not
   * throw.
   */
  public static void runCommand(final String[] command) throws Exception {
    Process process = execCommand(command);
    drainProcessOutput(process);
    log("about to waitFor process");
    process.waitFor();
    log("finished waiting for process");
		log("Custom command process result: "+process.exitValue()); // throws IllegalThreadStateException if not done
  }

  public static void launchCommand(final String command,
				   final String fromDir) throws Exception {
    File fromDirFile = new File(fromDir);
    String batchCommand = command;
    log("launchCommand: "+command);
    log("         from: "+fromDirFile.getPath());
    // Start a command in the specified directory file.
    launchBatchCommand = true;
    try {
      if (OS.isWindows()) {
        batchCommand = getWindowsCommand(command, fromDirFile.getPath());
      } else if (OS.isUnix()) {
        batchCommand = getUnixCommand(command, fromDirFile.getPath());
      }
      launchCommand(batchCommand);
    } finally {
      // Reset even when the command throws, so later calls neither echo the end token nor skip
      // waiting.
      launchBatchCommand = false;
      removeCommandFile();
    }
  }

  public static void launchCommand(final String command) throws Exception {
    // Start a command in the current directory.
    String[] args = getCommandArray(command);
    if (args != null && args.length > 0) {
      Process process = execCommand(args);
      // On Windows a launched batch file is not waited for. The loop polls once a second until
      // either stream has bytes, and then the output is read up to the end token.
      if (launchBatchCommand && OS.isWindows()) {
				log("finished getRuntime. exec; waiting for process output");
				while ((process.getErrorStream().available() <= 0) &&
							 (process.getInputStream().available() <= 0)) {
					Thread.sleep(1000);
				}
				// This extra second lets more error output arrive before it is drained using
				// available().
				Thread.sleep(1000); // give the process some additional time to finish
				log("about to get process output");
				logProcessOutput(process, args[0]);
      } else {
				drainProcessOutput(process);
				log("about to waitFor process");
				process.waitFor();
				log("Custom command process result: "+process.exitValue()); // throws IllegalThreadStateException if not done
      }
    }
  }

  /**
   * Splits on spaces and tabs, and text between matching single or double quotes becomes one word
   * without its quotes. An unclosed quote takes the rest of the line. Example: java -cp "a b" X
   * gives java, -cp, a b and X.
   */
  private static String[] getCommandArray(String command) throws Exception {
    Vector words = new Vector();
    char delimiter;
    // Break the command string into an array of words.
    for (int i = 0; i < command.length(); ) {
      StringBuffer word = new StringBuffer();
      // Get a word.
      delimiter = command.charAt(i);
      if (delimiter == '"' || delimiter == '\'') {
        // Get the phrase between quotes as a single word.
        i++;
        while (i < command.length() && command.charAt(i) != delimiter) {
          word.append(command.charAt(i));
          i++;
        }
        // Skip the closing quote.
        i++;
      } else {
        // Get the word up to the next space or tab.
        while (i < command.length() &&
							 !(command.charAt(i) == ' ' || command.charAt(i) == '\t')) {
          word.append(command.charAt(i));
          i++;
        }
        // Skips one separator; runs of blanks produce empty words, which are dropped below.
        i++;
      }
      // Save any non-empty words.
      if (word != null && word.toString().length() > 0) {
        words.addElement(word.toString());
      }
    }
    // Convert the Vector to a String[].
    String[] args = new String[words.size()];
    words.copyInto(args);
    // On Unix a bare program name is resolved. A file of that name in the current directory
    // becomes "./name"; otherwise /bin, /usr/bin, /sbin and /usr/sbin are tried in order. If none
    // has it, the name is left unchanged.
    if (args.length > 0 && OS.isUnix()) {
      // If the first parameter doesn't specify a path, look for the executable in certain directories.
      String cmd = args[0];
      if (cmd.indexOf(File.separator) < 0) { // no path specified?
        // Don't search if there's a local file with that name.
        File f = new File(cmd);
        if (f.exists()) {
					cmd = "."+File.separator+cmd;
        } else {
					f = new File(File.separator+"bin", cmd); // "/bin/"
					if (!f.exists()) {
						f = new File(File.separator+"usr"+File.separator+"bin", cmd); // "/usr/bin/"
						if (!f.exists()) {
							f = new File(File.separator+"sbin", cmd); // "/sbin/"
							if (!f.exists()) {
								f = new File(File.separator+"usr"+File.separator+"sbin", cmd); // "/usr/sbin/"
							}
						}
					}
					if (f.exists()) {
						cmd = f.getPath();
					}
        }
        args[0] = cmd;
      }
    }
    return args;
  }

  private static Process execCommand(final String[] args) throws Exception {
    Process process;
    Runtime runtimeObj;
    // On Windows, quote any arguments that contain spaces. Elsewhere each argument reaches the
    // program as it is, since nothing there would take the quotes off.
    for (int i = 0; i < args.length; i++) {
      if (OS.isWindows() && args[i].indexOf(" ") != -1) { // contains a space?
				if (!args[i].startsWith("\"") && !args[i].endsWith("\"")) {
					// Quote the arg[i].
					args[i] = "\""+args[i]+"\"";
				}
      }
      log("Command arg ["+i+"]: "+args[i]);
    }
    log("about to getRuntime.exec ");
    runtimeObj = Runtime.getRuntime();
    process = runtimeObj.exec(args);
    log("returned from getRuntime.exec ");
    return process;
  }

  /**
   * Writes a batch file in the temp directory and returns a shell command line that runs it. If
   * writing fails, the file is deleted and the original command is returned.
   */
  static String getWindowsCommand(String command, String fromDir) {
    File commandFile = new File(TempFiles.getDefaultDirectory(), getCommandFilename());
    try {
      OutputStreamWriter writer;
      PrintWriter pwriter;
      log("begin batch file");
      writer = new FileWriter(commandFile.getPath());
      pwriter = new PrintWriter(writer);
      // "cd" does not change the current drive, so a leading "X:" is written first as its own
      // line. Example: "D:\apps\x" gives the lines "D:" and cd "\apps\x".
      if (fromDir.indexOf(":") == 1) { // if colon is second char
				pwriter.println(fromDir.substring(0, 2)); // e.g. "C:"
				fromDir = fromDir.substring(2); // everything but drive specifier
      }
      pwriter.println("cd \""+fromDir+"\"");
      log("cd \""+fromDir+"\"");
      pwriter.println(command);
      log(command);
      if (launchBatchCommand) {
				pwriter.println("echo "+Exec.EndOfStreamToken); // marks the end of the output for logProcessOutput
				log("echo "+Exec.EndOfStreamToken);
      }
      pwriter.flush();
      writer.flush();
      pwriter.close();
      writer.close();
      log("end batch file");
      TempFiles.add(commandFile.getPath());
      String cmdPath;
      // Windows 95 has command.com rather than CMD.exe as its shell.
      if (OS.isWindows95()) {
				cmdPath = "command.com";
      } else {
				cmdPath = "CMD.exe";
      }
      // Update the command to be executed.
      command = cmdPath+" /c "+"\""+commandFile.getPath()+"\"";
    } catch(Exception e) {
      log(e);
      commandFile.delete();
    }
    return command;
  }

  /**
   * Same as getWindowsCommand but for a shell script.
   */
  static String getUnixCommand(String command, String fromDir) {
    File commandFile = new File(TempFiles.getDefaultDirectory(), getCommandFilename());
    try {
      FileOutputStream writer;
      PrintWriter pwriter;
      log("begin shell script");
      writer = new FileOutputStream(commandFile);
      pwriter = new PrintWriter(writer);
      pwriter.println("cd \""+fromDir+"\"");
      log("cd \""+fromDir+"\"");
      pwriter.println(command);
      log(command);
      pwriter.flush();
      writer.flush();
      pwriter.close();
      writer.close();
      log("end shell script");
      TempFiles.add(commandFile.getPath());
      // Make the file executable.
      boolean saveLaunchBatchCommand = launchBatchCommand;
      launchBatchCommand = false;
      runCommand("chmod 0755 "+commandFile.getPath());
      log("chmod 0755 "+commandFile.getPath());
      launchBatchCommand = saveLaunchBatchCommand;
      Thread.sleep(1000);
      // Update the command.
      command = commandFile.getPath();
    } catch (Exception e) {
      log(e);
      commandFile.delete();
    }
    return command;
  }

  /**
   * The file name is fixed per platform, so each call overwrites the previous script. The result
   * is false only if delete throws; a file that could not be deleted still yields true.
   */
  static boolean removeCommandFile() {
    boolean result;
    try {
      new File(TempFiles.getDefaultDirectory(), getCommandFilename()).delete();
      result = true;
    } catch (Exception e) {
      result = false;
    }
    return result;
  }

  private static String getCommandFilename() {
    String filename;
    if (OS.isWindows()) {
      filename = WindowsCommandFilename;
    } else {
      filename = UnixCommandFilename;
    }
    return filename;
  }

  /**
   * Logs the error output and the standard output of a launched process,
   * reading the standard output up to the end-of-stream token.
   */
  static void logProcessOutput(Process process, String app) throws Exception {
    BufferedReader out;
    String line = null;
    // Error output is read in chunks of at most 50000 bytes, and only while available() reports
    // bytes.
    byte[] buffer = new byte[50000];
    int bytesRead;
    boolean foundError = false;
    log("entered logProcessOutput");
    {
      // Log any error output.
      while (((process.getErrorStream()).available() > 0)) {
				log("Error executing "+app+": ");
				foundError = true;
				bytesRead = process.getErrorStream().read(buffer);
				logStream(new ByteArrayInputStream(buffer, 0, bytesRead));
      }
      // Display the actual process output (unless an error was found.)
      if ((process.getInputStream().available() > 0) || !foundError) {
				log("Output from "+app+": ");
				try {
					boolean eos = false;
					out = new BufferedReader(new InputStreamReader(process.getInputStream()));
					while (!eos) {
						line = out.readLine();
						// The output can end without the token, if the batch file stops early.
						if (line == null || line.endsWith(EndOfStreamToken)) {
							eos = true;
						} else if (line != null) {
							log(line);
						}
						Thread.yield();
					}
				} catch (Throwable t) {
					log(t);
				}
      }
    }
    log("exiting logProcessOutput");
  }

  /**
   * Closes the process's input, and logs its output and its error output, each on a thread of its
   * own that closes the stream at its end. A command that writes more than a pipe holds would
   * otherwise block, and never end. The threads aren't waited for, since a program the command
   * starts in the background may keep the streams open.
   */
  static void drainProcessOutput(final Process process) throws Exception {
    process.getOutputStream().close();
    InputStream[] streams = {process.getInputStream(), process.getErrorStream()};
    for (int i = 0; i < streams.length; i++) {
      final InputStream in = streams[i];
      Thread reader = new Thread() {
        public void run() {
          logStream(in);
        }
      };
      reader.setDaemon(true);
      reader.start();
    }
  }

  static void log(final String logMessage) {
    startLogging();
    execLog.write(logMessage);
  }

  static void log(final Throwable throwable) {
    startLogging();
    execLog.write(throwable);
  }

  static void logStream(final InputStream in) {
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      String line = reader.readLine();
      while (line != null) {
				Exec.log(line);
				Thread.yield();
				line = reader.readLine();
      }
      reader.close();
    } catch (Throwable t) {
      log(t);
    }
  }

  /**
   * The log is created on the first message.
   */
  static void startLogging() {
    if (execLog == null) {
      execLog = new Log("exec");
    }
  }

	// TEST
	public static void main(String[] args) {
		try {
		  runCommand("dir >test.zos", ".");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
