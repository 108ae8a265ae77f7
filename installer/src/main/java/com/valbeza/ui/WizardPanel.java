package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.util.PropertyList;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A page of the wizard. The wizard calls setActive(true) when the panel is shown and
 * setActive(false) when it is left; a panel may move on from inside setActive itself.
 */
public class WizardPanel extends JPanel {

  private PropertyList propertyList;
  private Log log;
  /**
   * Set by Wizard.addPanel; the methods that use it throw NullPointerException until the panel is
   * added.
   */
  Wizard wizard = null;

  public WizardPanel(final PropertyList propertyList, final Log log) {
    this.propertyList = propertyList;
    this.log = log;
  }

  public PropertyList getPropertyList() {
    return propertyList;
  }

  /**
   * Does nothing unless a panel overrides it.
   */
  public void setActive(final boolean active) {
  }

  /**
   * The name showPanel finds the panel by; panels give their own.
   */
  public String getName() {
    // For example "com.valbeza.JExpress.Installer.InstallFilesPanel"; a class in the default
    // package gives its bare name.
    return getClass().getName();
  }

  /**
   * Both buttons are enabled unless a panel says otherwise, as InstallFilesPanel does.
   */
  public boolean isNextButtonEnabled() {
    return true;
  }

  public boolean isPreviousButtonEnabled() {
    return true;
  }

  public void showNextPanel() {
    wizard.showNextPanel();
  }

  public void showPanel(final String name) {
    wizard.showPanel(name);
  }

  public JButton getNextButton() {
    return wizard.nextButton;
  }

  public JButton getPreviousButton() {
    return wizard.previousButton;
  }

  /**
   * Asks with two choices; true when the first is chosen.
   */
  public boolean ask(final String message, final String title, final String firstLabel, final String secondLabel) {
    return wizard.ask(message, title, firstLabel, secondLabel);
  }

  public void note(final String message) {
    note(new String[] {message});
  }

  public void note(final String[] message) {
    wizard.note(message);
  }

  /**
   * Ends the installer.
   */
  public void cancel() {
    wizard.cancel();
  }

  public boolean isWindows() {
    return OS.isWindows();
  }

  public boolean isUnix() {
    return OS.isUnix();
  }

  public boolean isSolaris() {
    return OS.isSolaris();
  }

  public boolean isLinux() {
    return OS.isLinux();
  }

  public boolean isAix() {
    return OS.isAix();
  }

  public boolean isHpUnix() {
    return OS.isHpUnix();
  }

}
