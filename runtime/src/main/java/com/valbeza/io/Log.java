package com.valbeza.io;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A log file, <name>.log in the temporary directory. It is opened, for appending, on the first
 * write, and each line is flushed as it is written, so nothing is lost when the program exits.
 */
public class Log {

  String name;
  PrintWriter writer = null;

  public Log(final String name) {
    this.name = name;
  }

  public synchronized void write(final String message) {
    try {
      if (writer == null) {
        // Opened only on the first write, for appending, so lines from earlier runs stay.
        writer = new PrintWriter(new FileWriter(new File(TempFiles.getDefaultDirectory(), name+".log").getPath(), true));
      }
      writer.println(message);
      writer.flush();
    } catch (Exception e) {
      // Only a failure to open the file reaches here, since PrintWriter records write errors
      // rather than throwing; writer stays null, so the next write tries to open again.
      System.out.println(name+": "+message);
    }
  }

  /**
   * Writes the stack trace.
   */
  public void write(final Throwable throwable) {
    StringWriter trace = new StringWriter();
    throwable.printStackTrace(new PrintWriter(trace));
    // The trim drops the trace's final line separator, which println would otherwise double.
    write(trace.toString().trim());
  }

  /**
   * Closes the file; a later write opens it again.
   */
  public synchronized void stopLogging() {
    if (writer != null) {
      writer.close();
      writer = null;
    }
  }

}
