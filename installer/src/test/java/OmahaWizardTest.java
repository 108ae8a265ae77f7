/*
 * Each test joins the three panels in one wizard, and they all share a single PropertyList and
 * Log. The enter helper fills in the card and security fields and then moves forward twice, which
 * lands on the check panel, where the check runs. assertStopsWith describes the state a failed
 * check leaves behind. OmahaResources is static, so it is reloaded before each test, which also
 * clears its config flag so the panels start from the resource defaults.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbeza.io.Log;
import com.valbeza.ui.Wizard;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import org.junit.Before;
import org.junit.Test;

/**
 * The card, security and check panels as the wizard joins them: the check panel's rules, and the
 * way back after a failed check: to the security panel for a bad phrase, else to the card panel.
 */
public class OmahaWizardTest {

	/**
	 * The phrase is 19 characters long, inside the accepted 15 to 32.
	 */
	static final String Phrase = "a secret phrase 123";

	PropertyList properties = new PropertyList();
	Log log = new Log("test");
	Wizard wizard = new Wizard(properties, log);
	OmahaDefaultPanel defaultPanel;
	OmahaSecurityPanel securityPanel;
	OmahaCheckPanel checkPanel;
	WizardPanel lastPanel;

	@Before
	public void makePanels() {
		OmahaResources.LoadResourceFile();
		// ReadConfigFile sets this flag in another test, and the value survives because the field
		// is static.
		OmahaResources.useConfigFileValues = false;
		defaultPanel = new OmahaDefaultPanel(properties, log);
		securityPanel = new OmahaSecurityPanel(properties, log);
		checkPanel = new OmahaCheckPanel(properties, log);
		// The order in which panels are added is the order that showNextPanel follows.
		wizard.addPanel(defaultPanel);
		wizard.addPanel(securityPanel);
		wizard.addPanel(checkPanel);
	}

	/** Ends the list so that moving on from the last panel doesn't end the program. */
	void addLastPanel() {
		lastPanel = new WizardPanel(properties, log);
		wizard.addPanel(lastPanel);
	}

	/** Types the values on the card and security panels and goes on to the check. */
	static void enter(Wizard wizard, OmahaDefaultPanel defaultPanel, OmahaSecurityPanel securityPanel,
			String cardIP, String cardPort, String httpPort, String user, String phrase) {
		// The panel is found by its class name. Starting from the card panel on every call lets a
		// test call enter again after a failed check.
		wizard.showPanel("OmahaDefaultPanel");
		defaultPanel.cardIP.setText(cardIP);
		defaultPanel.cardPort.setText(cardPort);
		defaultPanel.httpPort.setText(httpPort);
		// Leaving a panel stores its fields into the properties, as the last test shows.
		wizard.showNextPanel();
		securityPanel.username.setText(user);
		securityPanel.password.setText("secret");
		securityPanel.MD5phrase.setText(phrase);
		// The second move reaches the check panel, which validates every stored value at once.
		wizard.showNextPanel();
	}

	void enter(String cardIP, String cardPort, String phrase) {
		enter(wizard, defaultPanel, securityPanel, cardIP, cardPort, "3052", "admin", phrase);
	}

	/**
	 * A failed check keeps the wizard on the check panel with Previous enabled and Next disabled.
	 * The third hint is always the retry message.
	 */
	void assertStopsWith(String message, String message2) {
		assertSame(checkPanel, wizard.getCurrentPanel());
		assertEquals(message, checkPanel.hint1.getText());
		assertEquals(message2, checkPanel.hint2.getText());
		assertEquals(OmahaResources.RetryMsg01, checkPanel.hint3.getText());
		assertTrue(checkPanel.getPreviousButton().isEnabled());
		assertFalse(checkPanel.getNextButton().isEnabled());
	}

	@Test
	public void anEmptyFieldIsReportedEvenAfterAnotherFailure() {
		// An octet of 999 is above 255, so the address is rejected.
		enter("999.1.1.1", "80", Phrase);
		assertStopsWith("999.1.1.1 " + OmahaResources.InvalidIPMsg01, OmahaResources.InvalidIPMsg02);
		// A phrase made only of blanks counts as empty. This message replaces the earlier IP
		// messages, and the second hint is cleared to "".
		enter("127.0.0.1", "80", "   ");
		assertStopsWith(OmahaResources.EmptyFieldErrorMsg, "");
	}

	@Test
	public void aPortOutOfRangeIsReported() {
		// 70000 is above the highest TCP port, 65535.
		enter("127.0.0.1", "70000", Phrase);
		assertStopsWith("70000 " + OmahaResources.InvalidPortMsg01, OmahaResources.InvalidPortMsg02);
	}

	@Test
	public void aPhraseMustHoldFifteenToThirtyTwoCharacters() {
		// "fourteen chars" is 14 characters, one short of the minimum. The second phrase is 33
		// characters, one over the maximum.
		enter("127.0.0.1", "80", "fourteen chars");
		assertStopsWith(OmahaResources.PhraseInvalidMsg, OmahaResources.PhraseTooShortMsg);
		enter("127.0.0.1", "80", "thirty-three characters is a lot!");
		assertStopsWith(OmahaResources.PhraseInvalidMsg, OmahaResources.PhraseTooLongMsg);
	}

	@Test
	public void previousAfterAFailedCheckLeadsBackToThePanelThatHoldsTheFault() {
		// An empty card IP is a card-panel fault, so Previous goes back to the card panel, and
		// that panel's Next is enabled again.
		enter("", "80", Phrase);
		wizard.showPreviousPanel();
		assertSame(defaultPanel, wizard.getCurrentPanel());
		assertTrue(defaultPanel.getNextButton().isEnabled());
		enter("999.1.1.1", "80", Phrase);
		wizard.showPreviousPanel();
		assertSame(defaultPanel, wizard.getCurrentPanel());
		// A phrase fault sends Previous to the security panel instead, and the values typed there
		// are kept.
		enter("127.0.0.1", "80", "fourteen chars");
		wizard.showPreviousPanel();
		assertSame(securityPanel, wizard.getCurrentPanel());
		assertEquals("fourteen chars", securityPanel.MD5phrase.getText());
		assertEquals("admin", securityPanel.username.getText());
	}

	@Test
	public void thePanelsStoreTheirFieldsOnLeavingAndValidValuesMoveOn() {
		// With a panel after the check, a successful check's move onward has somewhere to land.
		addLastPanel();
		wizard.showPanel("OmahaDefaultPanel");
		defaultPanel.cardIP.setText("127.0.0.1");
		// Nothing is stored until the panel is left.
		assertNull(properties.getProperty("cardIP"));
		wizard.showNextPanel();
		assertEquals("127.0.0.1", properties.getProperty("cardIP"));
		// Port fields that were never typed into keep their resource defaults.
		assertEquals(OmahaResources.CardPortNumDefaultValue, properties.getProperty("cardPort"));
		assertEquals(OmahaResources.PowerChutePortNumDefaultValue, properties.getProperty("httpPort"));
		securityPanel.username.setText("admin");
		securityPanel.password.setText("secret");
		securityPanel.MD5phrase.setText(Phrase);
		assertNull(properties.getProperty("username"));
		wizard.showNextPanel();
		assertEquals("admin", properties.getProperty("username"));
		assertEquals("secret", properties.getProperty("password"));
		assertEquals(Phrase, properties.getProperty("MD5phrase"));
		// Valid values pass the check, and the check panel moves on by itself to the last panel.
		assertSame(lastPanel, wizard.getCurrentPanel());
	}

}
