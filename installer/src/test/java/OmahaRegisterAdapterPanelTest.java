/*
 * Runs the registration panel against a ManagementCard that each test starts on free ports, using
 * the full panel order: default, security, check, register, last. enter fills the default and
 * security panels through OmahaWizardTest.enter, after which the wizard should reach the last
 * panel or stop at the register panel. One test exercises SocketThread's timed receive directly,
 * and another calls registerHost with properties set by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import card.ManagementCard;

import com.valbeza.io.Log;
import com.valbeza.ui.Wizard;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;

/**
 * Registration with the management card stand-in, started by each test on ports of its own.
 */
public class OmahaRegisterAdapterPanelTest {

	static final String Phrase = "a secret phrase 123";

	PropertyList properties = new PropertyList();
	Log log = new Log("test");
	/**
	 * JUnit makes a new instance for each test, so each test gets its own wizard and panels.
	 */
	Wizard wizard = new Wizard(properties, log);
	OmahaDefaultPanel defaultPanel;
	OmahaSecurityPanel securityPanel;
	OmahaRegisterAdapterPanel registerPanel;
	WizardPanel lastPanel;
	String cardPort;
	String httpPort;

	@Before
	public void makePanels() throws Exception {
		OmahaResources.LoadResourceFile();
		OmahaResources.useConfigFileValues = false;
		defaultPanel = new OmahaDefaultPanel(properties, log);
		securityPanel = new OmahaSecurityPanel(properties, log);
		registerPanel = new OmahaRegisterAdapterPanel(properties, log);
		lastPanel = new WizardPanel(properties, log);
		wizard.addPanel(defaultPanel);
		wizard.addPanel(securityPanel);
		wizard.addPanel(new OmahaCheckPanel(properties, log));
		wizard.addPanel(registerPanel);
		wizard.addPanel(lastPanel);
		// Port 0 asks the system for a free port; the socket is closed at once so the card can
		// bind it, and the UDP port is picked the same way.
		ServerSocket server = new ServerSocket(0);
		cardPort = String.valueOf(server.getLocalPort());
		server.close();
		DatagramSocket socket = new DatagramSocket(0);
		httpPort = String.valueOf(socket.getLocalPort());
		socket.close();
	}

	void startCard(int clients) throws Exception {
		// The last argument is the client count; aFullListOfClientsIsNoticed passes 0 so that
		// registration finds the list full.
		new ManagementCard(Integer.parseInt(cardPort), "admin", Phrase, Integer.parseInt(httpPort), clients).start();
	}

	void enter(String phrase) {
		OmahaWizardTest.enter(wizard, defaultPanel, securityPanel, "127.0.0.1", cardPort, httpPort, "admin", phrase);
	}

	@Test
	public void aRegisteredHostMovesOn() throws Exception {
		startCard(4);
		enter(Phrase);
		// Registration succeeded and the register panel moved on by itself.
		assertSame(lastPanel, wizard.getCurrentPanel());
	}

	@Test
	public void aWrongPhraseStopsAndPreviousLeadsBackToTheCardPanel() throws Exception {
		startCard(4);
		enter("not the card's phrase");
		assertSame(registerPanel, wizard.getCurrentPanel());
		assertEquals(OmahaResources.AuthenticationFailedMsg, registerPanel.hint1.getText());
		assertEquals(OmahaResources.ChangeIPMsg03, registerPanel.hint4.getText());
		assertFalse(registerPanel.getNextButton().isEnabled());
		assertTrue(registerPanel.getPreviousButton().isEnabled());
		// showPreviousPanel steps to the check panel, yet the test expects to land on the default
		// panel, so the panels passed through lead back there.
		wizard.showPreviousPanel();
		assertSame(defaultPanel, wizard.getCurrentPanel());
	}

	@Test
	public void aPacketThatArrivesAfterATimeoutFillsThePacketOfTheCallThen() throws Exception {
		final DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		SocketThread receiver = new SocketThread(socket);
		// Gives the receiver thread time to start before the first timed receive.
		Thread.sleep(300);
		// Nothing is sent, so this 200 ms wait times out with false.
		assertFalse(receiver.receivePacket(new DatagramPacket(new byte[64], 64), 200));
		new Thread() {
			public void run() {
				try {
					// The packet is sent after the earlier call has timed out, and it must fill
					// the packet of the 5000 ms call, not the abandoned one.
					Thread.sleep(300);
					byte[] report = "MACONFIG".getBytes();
					new DatagramSocket().send(new DatagramPacket(report, report.length, socket.getLocalAddress(), socket.getLocalPort()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		DatagramPacket packet = new DatagramPacket(new byte[64], 64);
		assertTrue(receiver.receivePacket(packet, 5000));
		assertEquals("MACONFIG", new String(packet.getData(), packet.getOffset(), packet.getLength()));
		// Ends the receiver thread before the socket it reads from is closed.
		receiver.exitNow();
		socket.close();
	}

	@Test
	public void aFullListOfClientsIsNoticed() throws Exception {
		startCard(0);
		properties.setProperty("cardIP", "127.0.0.1");
		properties.setProperty("cardPort", cardPort);
		properties.setProperty("httpPort", httpPort);
		properties.setProperty("username", "admin");
		properties.setProperty("MD5phrase", Phrase);
		// Reads the properties set above into the panel's fields, since registerHost runs here
		// without the wizard's earlier panels.
		registerPanel.getDefaultFields();
		assertFalse(registerPanel.registerHost());
		assertTrue(registerPanel.isIPListFull);
	}

}
