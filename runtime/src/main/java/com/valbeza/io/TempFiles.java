package com.valbeza.io;

import java.io.File;

/**
 * The temporary directory, and the files in it that go away when the program exits.
 */
public class TempFiles {

  /**
   * The system's temporary directory (java.io.tmpdir).
   */
  public static String getDefaultDirectory() {
    return System.getProperty("java.io.tmpdir");
  }

  /**
   * The named file in the temporary directory; the file itself isn't made.
   */
  public static File getFile(final String name) {
    // new File adds a separator between directory and name when java.io.tmpdir lacks a trailing
    // one.
    return new File(getDefaultDirectory(), name);
  }

  /**
   * The file is deleted when the program exits.
   */
  public static void add(final String path) {
    // The file need not exist yet; it is deleted only on a normal exit of the VM.
    new File(path).deleteOnExit();
  }

}
