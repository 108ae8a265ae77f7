/*
 * Checks how JRE builds a java command prefix and how it rewrites a command's classpath and
 * separators. An end-to-end test compiles a class and runs it through JRE.runCommand from a
 * directory.
 */
package com.valbeza.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JRETest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void commandPrefixQuotesTheExecutableAndTheClasspath() {
    // The path is built by appending "bin" directly, so getJavaHome must already end with a
    // separator.
    String java = JRE.getJavaHome()+"bin"+File.separator+"java";
    assertTrue(new File(java).exists());
    // With no classpath the prefix still carries an empty quoted -cp and a trailing blank.
    assertEquals("\""+java+"\" -cp \"\" ", JRE.getCommandPrefix("java"));
    // The given classpath comes after a path separator, so on Unix it reads ":lib/app.jar".
    assertEquals("\""+java+"\" -cp \""+File.pathSeparator+"lib/app.jar\" ",
		 JRE.getCommandPrefix("java", "lib/app.jar"));
  }

  @Test
  public void adjustJreClasspathChangesLeadingDotsToTheDirectory() {
    // Here "." becomes /home/a and "./lib/x.jar" becomes /home/a/lib/x.jar. The absolute
    // /opt/y.jar is unchanged.
    assertEquals("java -cp \"/home/a:/home/a/lib/x.jar:/opt/y.jar\" Main arg",
		 JRE.adjustJreClasspath("java -cp \".:./lib/x.jar:/opt/y.jar\" Main arg", "/home/a", true, false));
    // An unquoted classpath ends at the first blank, and comes back quoted.
    assertEquals("java -cp \"/home/a/lib/x.jar\" Main arg",
		 JRE.adjustJreClasspath("java -cp ./lib/x.jar Main arg", "/home/a", true, false));
    // Without adjustDots only the quotes and separators change.
    assertEquals("java -cp \"./lib/x.jar\" Main",
		 JRE.adjustJreClasspath("java -cp .\\lib\\x.jar Main", "/home/a", false, false));
  }

  @Test
  public void adjustJreClasspathLeavesACommandWithoutClasspathButForSeparators() {
    // Backslashes still become slashes, but the leading "./x" keeps its dot when there is no -cp.
    assertEquals("tools/run ./x", JRE.adjustJreClasspath("tools\\run .\\x", "/home/a", true, false));
  }

  @Test
  public void runCommandRunsAClassWithALocalClasspathFromADirectory() throws Exception {
    File dir = folder.newFolder("app");
    File classes = new File(dir, "classes");
    classes.mkdirs();
    File source = new File(folder.getRoot(), "Hello.java");
    FileWriter writer = new FileWriter(source);
    writer.write("public class Hello { public static void main(String[] a) throws Exception {"
		 +" java.io.FileWriter w = new java.io.FileWriter(\"hello.txt\"); w.write(a[0]); w.close(); } }");
    writer.close();
    // The compiler returns 0 on success and writes Hello.class into dir/classes.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
      "-d", classes.getPath(), source.getPath()));

    // Hello writes a[0] to hello.txt in its working directory. Finding "there" in dir proves both
    // the relative classpath "classes" and the working directory took effect.
    JRE.runCommand("Hello there", "classes", dir.getPath());

    assertEquals("there", ExecTest.firstLine(new File(dir, "hello.txt")));
  }

}
