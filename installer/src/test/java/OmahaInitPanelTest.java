import static org.junit.Assert.assertEquals;

import com.valbeza.runtime.JRE;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A silent install started as a user starts it, in a program of its own.
 */
public class OmahaInitPanelTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aSilentInstallWithNoConfigFileEndsWithAnError() throws Exception {
		// Runs in a separate JVM because the installer ends with System.exit, which would end the
		// test run too.
		String[] command = {JRE.getNativeExecutable("java", true), "-cp", System.getProperty("java.class.path"),
			"com.valbeza.JExpress.Installer.JExpressInstaller",
			"applicationDirectory=" + new File(folder.getRoot(), "omaha"), "silentInstall=true"};
		// The temporary folder is the working directory, so it becomes startDirectory.
		Process process = Runtime.getRuntime().exec(command, null, folder.getRoot());
		// The installer must end with status 1, not 0.
		assertEquals(1, process.waitFor());
	}

}
