package com.valbeza.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies and removes files and directories.
 */
public class FileSystem {

  public static void copyFile(final String from, final String to) throws IOException {
    copyFile(new File(from), new File(to));
  }

  /**
   * When the target is an existing directory the copy goes into it, under the source's name.
   * Example: copying /opt/a/S99x to /etc/rc2.d gives /etc/rc2.d/S99x.
   */
  public static void copyFile(final File from, File to) throws IOException {
    if (to.isDirectory()) {
      to = new File(to, from.getName());
    }
    InputStream in = new FileInputStream(from);
    try {
      // copyStream closes the output; the finally closes the input even when opening the output
      // throws.
      copyStream(in, new FileOutputStream(to));
    } finally {
      in.close();
    }
  }

  /**
   * Copies everything the input holds and closes the output.
   */
  public static void copyStream(final InputStream in, final OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    int bytesRead;
    try {
      // read returns -1 at the end of the input, which ends the loop.
      while ((bytesRead = in.read(buffer)) > 0) {
        out.write(buffer, 0, bytesRead);
      }
    } finally {
      out.close();
    }
  }

  /**
   * True when the file is gone afterwards, including when it wasn't there.
   */
  public static boolean removeFile(final String path) {
    File file = new File(path);
    // delete returns false for a missing file, so the exists check makes a missing file a success.
    return file.delete() || !file.exists();
  }

  public static void removeDirectoryContents(final String path) {
    removeDirectoryContents(new File(path));
  }

  /**
   * Removes every file and directory below the directory, leaving it empty.
   */
  public static void removeDirectoryContents(final File directory) {
    File[] files = directory.listFiles();
    // listFiles gives null when the path isn't a readable directory, and then nothing is removed.
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        if (files[i].isDirectory()) {
          // A directory is emptied before its delete, which removes only empty directories.
          removeDirectoryContents(files[i]);
        }
        // A failed delete is passed over; the remaining entries are still tried.
        files[i].delete();
      }
    }
  }

  public static boolean removeDirectory(final String path) {
    return removeDirectory(new File(path));
  }

  /**
   * Removes the directory with all it holds.
   */
  public static boolean removeDirectory(final File directory) {
    removeDirectoryContents(directory);
    // False when anything inside couldn't be removed, since the directory isn't empty then.
    return directory.delete();
  }

}
