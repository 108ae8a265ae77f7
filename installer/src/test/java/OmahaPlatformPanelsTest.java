/*
 * Runs the file work of the save, Unix and NetWare panels against copies in a temporary folder and
 * checks the exact text or objects they leave. Each test loads the texts and turns
 * useConfigFileValues off first. main is both a program and part of a test: the last test starts
 * it twice in a fresh JVM whose working directory is the temporary folder, so the relative SYS:
 * paths used by the NetWare panel resolve inside that folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.valbeza.io.Log;
import com.valbeza.runtime.JRE;
import com.valbeza.ui.Wizard;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The parts of the save, Unix and NetWare panels that work on the installed files, on scratch
 * copies of them.
 */
public class OmahaPlatformPanelsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	PropertyList properties = new PropertyList();
	Log log = new Log("test");
	String dir;

	/**
	 * These static settings are reset before each test, since a change to them would otherwise
	 * carry into the next test.
	 */
	@Before
	public void loadTexts() {
		OmahaResources.LoadResourceFile();
		OmahaResources.useConfigFileValues = false;
		dir = folder.getRoot().getPath();
	}

	File file(String name) {
		return new File(dir, name);
	}

	@Test
	public void theSavePanelWritesTheWizardsValuesToM11cfg() throws Exception {
		properties.setProperty("applicationDirectory", dir);
		properties.setProperty("cardIP", "127.0.0.1");
		properties.setProperty("cardPort", "8000");
		properties.setProperty("httpPort", "3053");
		properties.setProperty("username", "admin");
		properties.setProperty("password", "secret");
		properties.setProperty("MD5phrase", "a secret phrase 123");
		Wizard wizard = new Wizard(properties, log);
		wizard.addPanel(new OmahaSaveConfigPanel(properties, log));
		// A second panel gives the save panel somewhere to move on to, so showNextPanel does not
		// reach end and exit the test JVM.
		wizard.addPanel(new WizardPanel(properties, log));

		// The default getName is the class name, and in the default package that is just
		// OmahaSaveConfigPanel; showing the panel makes it write m11.cfg as a serialized
		// Hashtable.
		wizard.showPanel("OmahaSaveConfigPanel");

		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file("m11.cfg")));
		Hashtable entries = (Hashtable) in.readObject();
		in.close();
		// Values are stored typed: the address as an InetAddress and the ports as Integers, while
		// the phrase is compared as a fixed encoded string.
		assertEquals(InetAddress.getByName("127.0.0.1"), entries.get("StdPowerSource.PowerSourceHostAddress"));
		assertEquals(new Integer(8000), entries.get("StdPowerSource.PowerSourcePortNumber"));
		assertEquals(new Integer(3053), entries.get("httpcomp.PortNumber"));
		assertEquals("YSBzZWNyZXQgcGhyYXNlIDEyMw==", entries.get("StdPowerSource.PowerSourceUPSId"));
	}

	@Test
	public void appendInitTabReplacesTheOldEntryAndKeepsACopy() throws Exception {
		String inittab = OmahaInstallUtilitiesTest.write(file("inittab"),
			"id:3:initdefault:\nPCNS:2:wait:/etc/rc.APCpcns start #PowerChute network shutdown\nx:5:respawn:/bin/login\n").getPath();
		// The old entry with the same id is dropped from the middle, the new one goes last, and
		// the untouched file is kept as inittab.old with its three lines.
		OmahaUnixPanel.appendInitTab(inittab, "PCNS:0123456:wait:/etc/rc.APCpcns start #PowerChute network shutdown");
		assertEquals("id:3:initdefault:\nx:5:respawn:/bin/login\nPCNS:0123456:wait:/etc/rc.APCpcns start #PowerChute network shutdown\n",
			OmahaInstallUtilitiesTest.read(file("inittab")));
		assertEquals(3, OmahaInstallUtilitiesTest.read(file("inittab.old")).split("\n").length);
	}

	@Test
	public void theUnixPanelAddsItsFilesBeforeTheManifestAndStopsTheDaemonOnUninstall() throws Exception {
		OmahaUnixPanel panel = new OmahaUnixPanel(properties, log);
		OmahaUnixPanel.appDir = dir;
		OmahaUnixPanel.shutdownScriptName = dir + "/bin/shutdown";
		OmahaUnixPanel.notifierScriptName = dir + "/bin/notifier";
		OmahaUnixPanel.etcDirStartScript = "/etc/rc.d/init.d/PowerChute";
		OmahaUnixPanel.startScript = "PowerChute";
		file("JExpress").mkdirs();
		// The log starts with one delfile line and the delmanifest line, as InstallFilesPanel
		// leaves it; the panel's lines must land between the two.
		OmahaInstallUtilitiesTest.write(file("JExpress/uninstall"), "delfile\t" + dir + "/startup.sh\ndelmanifest\t" + dir + "/JExpress/uninstall\n");
		OmahaInstallUtilitiesTest.write(file("uninstallPowerChutenetworkshutdown"), "run the uninstaller\nsecond line\n");

		OmahaUnixPanel.setUninstall();
		panel.setupUninstallScript();

		String[] uninstall = OmahaInstallUtilitiesTest.read(file("JExpress/uninstall")).split("\n");
		// Of the 18 lines, the first is the original delfile and the last the delmanifest, so the
		// panel adds 16, among them the links from rc0.d to rc6.d at indexes 4 to 10.
		assertEquals(18, uninstall.length);
		assertEquals("delfile\t" + dir + "/bin/shutdown", uninstall[1]);
		assertEquals("delfile\t/etc/rc.d/init.d/PowerChute", uninstall[3]);
		assertEquals("delfile\t/etc/rc.d/rc0.d/S99PowerChute", uninstall[4]);
		assertEquals("delfile\t/etc/rc.d/rc6.d/S99PowerChute", uninstall[10]);
		assertEquals("delfile\t" + dir + "/PowerChute", uninstall[16]);
		assertEquals("delmanifest\t" + dir + "/JExpress/uninstall", uninstall[17]);
		// A guard that stops the daemon when its pid file is readable goes before the old script,
		// and only the old script's first line remains after it.
		assertEquals("if [ -r \"" + dir + "/pcns.pid\" ]\nthen\n/etc/rc.d/init.d/PowerChute stop\nfi\nrun the uninstaller\n",
			OmahaInstallUtilitiesTest.read(file("uninstallPowerChutenetworkshutdown")));
	}

	@Test
	public void copyAutoExecNcfCommentsOutTheOldEntriesAndAddsTheStart() throws Exception {
		OmahaNetWarePanel.applicationDirectory = "SYS:/omaha";
		// #apcpcns checks that a line already commented out is commented again, not skipped.
		OmahaInstallUtilitiesTest.write(file("autoexec.ncf"), "load pwrchute\nload clib\n#apcpcns\n");
		OmahaNetWarePanel.copyAutoExecNcf(file("autoexec.ncf").getPath(), file("autoexec.apc").getPath());
		String[] lines = OmahaInstallUtilitiesTest.read(file("autoexec.apc")).split("\n");
		// Three copied lines plus two added ones; lines[4] starts the daemon from the application
		// directory.
		assertEquals(5, lines.length);
		assertEquals("#load pwrchute", lines[0]);
		assertEquals("load clib", lines[1]);
		assertEquals("##apcpcns", lines[2]);
		assertEquals("SYS:/omaha" + File.separator + "APCpcns", lines[4]);
		// A missing source is passed up as a FileNotFoundException rather than logged.
		try {
			OmahaNetWarePanel.copyAutoExecNcf(file("missing.ncf").getPath(), file("missing.apc").getPath());
			fail("a missing autoexec.ncf is reported");
		} catch (FileNotFoundException expected) {
		}
	}

	/**
	 * Sets NetWare up from the directory the program starts in, whose SYS: volume the paths name,
	 * as the NetWare panel does in a silent install.
	 */
	public static void main(String[] args) throws Exception {
		OmahaResources.LoadResourceFile();
		PropertyList properties = new PropertyList();
		// Relative to the working directory the test sets, which holds the SYS: folder.
		properties.setProperty("applicationDirectory", "omaha");
		properties.setProperty("silentInstall", "true");
		Log log = new Log("test");
		OmahaNetWarePanel panel = new OmahaNetWarePanel(properties, log);
		// Adding the panel sets its wizard field, which calls made through the wizard need.
		new Wizard(properties, log).addPanel(panel);
		panel.installOnNetWare();
	}

	@Test
	public void aSecondNetWareInstallWritesTheStartScriptAnew() throws Exception {
		// SYS: is only a folder name here, created inside the temporary folder.
		file("SYS:/System").mkdirs();
		file("SYS:/omaha").mkdirs();
		OmahaInstallUtilitiesTest.write(file("SYS:/System/Autoexec.ncf"), "load clib\n");
		String[] command = {JRE.getNativeExecutable("java", true), "-cp", System.getProperty("java.class.path"), "OmahaPlatformPanelsTest"};
		// Two runs check that the second writes APCpcns.ncf anew instead of adding to it: the file
		// has five lines after both runs.
		for (int i = 0; i < 2; i++) {
			assertEquals(0, Runtime.getRuntime().exec(command, null, folder.getRoot()).waitFor());
		}
		String[] lines = OmahaInstallUtilitiesTest.read(file("SYS:/omaha/APCpcns.ncf")).split("\n");
		assertEquals(5, lines.length);
		assertEquals("load java", lines[0]);
		// The copy of the startup file keeps its original first line.
		assertEquals("load clib", OmahaInstallUtilitiesTest.read(file("SYS:/System/Autoexec.apc")).split("\n")[0]);
	}

}
