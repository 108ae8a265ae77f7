/*
 * Checks that writeConfigFile and ReadConfigFile carry the static OmahaResources fields through
 * m11.cfg and back. The test sets the fields, writes the file, inspects the stored Hashtable
 * directly, then nulls the fields and reads them back. Because these fields are static and shared
 * by every test in the run, the flag that reading sets is cleared after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OmahaResourcesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void forgetTheConfigFile() {
		// ReadConfigFile sets this static flag to true, and it would otherwise stay set for
		// whichever test runs next.
		OmahaResources.useConfigFileValues = false;
	}

	/** How many of this program's open files are the given one (Linux's /proc/self/fd). */
	static int openCount(File file) throws Exception {
		// This only works on Linux, where each open descriptor appears here as a symbolic link to
		// its file.
		File[] descriptors = new File("/proc/self/fd").listFiles();
		int count = 0;
		for (int i = 0; i < descriptors.length; i++) {
			// exists() skips descriptors that are gone or point at nothing by the time they are
			// read, so readSymbolicLink is only called on live entries.
			if (descriptors[i].exists() && Files.readSymbolicLink(descriptors[i].toPath()).equals(file.toPath())) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void m11cfgWrittenIsReadBack() throws Exception {
		OmahaResources.CardIPFieldValue = "127.0.0.1";
		OmahaResources.CardPortNumDefaultValue = "8000";
		OmahaResources.PowerChutePortNumDefaultValue = "3052";
		OmahaResources.UserNameFieldDefault = "admin";
		OmahaResources.PasswordFieldDefault = "secret";
		OmahaResources.SecurityPhraseFieldDefault = "a secret phrase 123";
		String dir = folder.getRoot().getPath();
		OmahaResources.writeConfigFile(dir);
		// Zero means writeConfigFile has closed the file before returning.
		assertEquals(0, openCount(new File(dir, "m11.cfg")));

		// The file holds a single Java-serialized Hashtable.
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, "m11.cfg")));
		Hashtable entries = (Hashtable) in.readObject();
		in.close();
		// The port is stored as an Integer, so the text "8000" is converted on writing.
		assertEquals(new Integer(8000), entries.get("StdPowerSource.PowerSourcePortNumber"));
		// This value is derived from the directory passed to writeConfigFile, with "bin" appended.
		assertEquals(dir + File.separator + "bin", entries.get("host.ExeDirectory"));
		// the credentials are kept in Base64
		assertEquals("YWRtaW4=", entries.get("StdPowerSource.UPSTurnOffPoint"));

		// Nulling every field first proves that the values checked below come from the file.
		OmahaResources.CardIPFieldValue = OmahaResources.CardPortNumDefaultValue = null;
		OmahaResources.PowerChutePortNumDefaultValue = OmahaResources.UserNameFieldDefault = null;
		OmahaResources.PasswordFieldDefault = OmahaResources.SecurityPhraseFieldDefault = null;
		OmahaResources.ReadConfigFile(new File(dir, "m11.cfg").getPath());
		assertEquals("127.0.0.1", OmahaResources.CardIPFieldValue);
		assertEquals("8000", OmahaResources.CardPortNumDefaultValue);
		assertEquals("3052", OmahaResources.PowerChutePortNumDefaultValue);
		assertEquals("admin", OmahaResources.UserNameFieldDefault);
		assertEquals("secret", OmahaResources.PasswordFieldDefault);
		assertEquals("a secret phrase 123", OmahaResources.SecurityPhraseFieldDefault);
		assertTrue(OmahaResources.useConfigFileValues);
	}

}
