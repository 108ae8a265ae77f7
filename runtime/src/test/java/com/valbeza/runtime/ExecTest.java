/*
 * Checks that Exec runs command lines in a chosen working directory. Each test makes its own
 * temporary folder, runs a command that redirects or creates a file there, then reads the file
 * back. The last test also checks that a command with heavy output on both streams still finishes.
 */
package com.valbeza.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExecTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Reads only the first line. JRETest uses it too. An empty file gives null, which fails the
   * equality checks.
   */
  static String firstLine(File file) throws Exception {
    BufferedReader reader = new BufferedReader(new FileReader(file));
    String line = reader.readLine();
    reader.close();
    return line;
  }

  @Test
  public void runCommandWritesItsOutputInTheGivenDirectory() throws Exception {
    File dir = folder.newFolder("run");
    Exec.runCommand("echo ran > out.txt", dir);
    assertEquals("ran", firstLine(new File(dir, "out.txt")));
  }

  @Test
  public void launchCommandWritesItsOutputInTheGivenDirectory() throws Exception {
    File dir = folder.newFolder("launch");
    Exec.launchCommand("echo launched > out.txt", dir.getPath());
    assertEquals("launched", firstLine(new File(dir, "out.txt")));
  }

  @Test
  public void quotedWordsAndDirectoriesWithASpaceStayWhole() throws Exception {
    File dir = folder.newFolder("quoted dir");
    // The assertFalse proves the quoted "a b" reached touch as one argument.
    Exec.runCommand("touch \"a b\"", dir.getPath());
    assertTrue(new File(dir, "a b").exists());
    assertFalse(new File(dir, "a").exists());
    // With no directory given, an absolute path containing a blank must also stay whole inside its
    // quotes.
    Exec.runCommand("touch \"" + dir + "/c d\"");
    assertTrue(new File(dir, "c d").exists());
  }

  @Test(timeout = 20000)
  public void aCommandThatWritesMoreThanAPipeHoldsEnds() throws Exception {
    File dir = folder.newFolder("long");
    // Each seq 20000 writes well over 100,000 bytes, to stdout and to stderr. The test only ends
    // before the timeout if both streams are drained while the command runs.
    Exec.runCommand("sh -c 'seq 20000; seq 20000 >&2; echo done > out.txt'", dir);
    assertEquals("done", firstLine(new File(dir, "out.txt")));
  }

}
