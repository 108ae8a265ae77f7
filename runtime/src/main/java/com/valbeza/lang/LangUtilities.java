package com.valbeza.lang;

import com.valbeza.io.FileSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class LangUtilities {

  /**
   * Writes the classpath resource named by the path's file name to that path. Example:
   * "/tmp/startapp.exe" is written from the resource "startapp.exe". False when there is no such
   * resource or it can't be written.
   */
  public static boolean getResourceAsFile(final String path) {
    File file = new File(path);
    // The leading "/" looks the name up at the root of the classpath, not in this class's package.
    InputStream in = LangUtilities.class.getResourceAsStream("/"+file.getName());
    boolean written = false;
    if (in != null) {
      try {
        FileSystem.copyStream(in, new FileOutputStream(file));
        written = true;
      } catch (Exception e) {
        // A partly written file is removed, so false never leaves a partial file behind.
        file.delete();
      }
      // The input is closed whether or not the copy worked.
      try { in.close(); } catch (Exception ignore) {}
    }
    return written;
  }

}
