package com.valbeza.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;

/**
 * A jar archive in a directory, from which single entries are unpacked.
 */
public class JarFile {

  java.util.jar.JarFile jarFile;

  /**
   * Opens dir/name; throws when there is no such archive.
   */
  public JarFile(final File dir, final String name) throws IOException {
    jarFile = new java.util.jar.JarFile(new File(dir, name));
  }

  /**
   * Writes the entry into the directory under its own path; throws when the archive doesn't
   * hold it.
   */
  public void unarchiveFileToDirectory(final String entryName, final File dir) throws IOException {
    ZipEntry entry = jarFile.getEntry(entryName);
    if (entry == null) {
      throw new IOException(entryName+" is not in "+jarFile.getName());
    }
    File file = new File(dir, entryName);
    // Entry names may hold directories, e.g. "bin/x.sh" needs dir/bin made first.
    file.getParentFile().mkdirs();
    // copyStream closes the output file.
    FileSystem.copyStream(jarFile.getInputStream(entry), new FileOutputStream(file));
  }

  public void close() throws IOException {
    jarFile.close();
  }

}
