/*
 * Tests of OmahaInstallUtilities' path and text helpers, with read and write helpers that other
 * test classes reuse for scratch files. read joins lines with \n and adds one after the last, so
 * its result compares directly with text written through write.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OmahaInstallUtilitiesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static String read(File file) throws Exception {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		StringBuffer text = new StringBuffer();
		String line;
		while ((line = reader.readLine()) != null) {
			text.append(line).append("\n");
		}
		reader.close();
		return text.toString();
	}

	static File write(File file, String text) throws Exception {
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file;
	}

	@Test
	public void getTargetDirPutsTheSysVolumeBeforeAPathWithoutOne() {
		// A path with no volume gets SYS: and a leading slash if it lacks one; a named volume is
		// kept.
		assertEquals("SYS:/apps", OmahaInstallUtilities.getTargetDir("apps"));
		assertEquals("SYS:/apps", OmahaInstallUtilities.getTargetDir("/apps"));
		assertEquals("VOL1:/apps", OmahaInstallUtilities.getTargetDir("VOL1:/apps"));
	}

	@Test(timeout = 20000)
	public void replaceStringReplacesEveryOccurrenceAndCountsThem() throws Exception {
		File file = write(folder.newFile("script"), "A=GSUB_INSTALL_PATH\nB=GSUB_INSTALL_PATH/bin:GSUB_INSTALL_PATH\nC=1\n");
		// The count is of occurrences, not lines: line B holds two.
		assertEquals(3, OmahaInstallUtilities.replaceString(file.getPath(), "GSUB_INSTALL_PATH", "\"/opt/x\""));
		assertEquals("A=\"/opt/x\"\nB=\"/opt/x\"/bin:\"/opt/x\"\nC=1\n", read(file));
		// The second pass rewrites the values just written, so replacement text is searched again
		// on a later call.
		assertEquals(3, OmahaInstallUtilities.replaceString(file.getPath(), "/opt/x", "/opt/x/y"));
		assertEquals("A=\"/opt/x/y\"\nB=\"/opt/x/y\"/bin:\"/opt/x/y\"\nC=1\n", read(file));
	}

	@Test
	public void repairJVMHomeDirStripsBinDotsAndDoubleSlashes() {
		// A trailing bin/.. or bin/ is dropped, and a doubled leading slash collapses to one.
		assertEquals("/usr/java", OmahaInstallUtilities.repairJVMHomeDir("/usr/java/bin/.."));
		assertEquals("/usr/java", OmahaInstallUtilities.repairJVMHomeDir("//usr/java/bin/"));
		assertEquals("/usr/lib/jvm/jre", OmahaInstallUtilities.repairJVMHomeDir("/usr/lib/jvm/jre"));
	}

}
