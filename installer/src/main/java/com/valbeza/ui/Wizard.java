package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Holds the wizard's panels in their order and moves between them. Going to a panel leaves the
 * current one (setActive(false)), shows the new one, enables Next and Previous as it says, and
 * then activates it (setActive(true)); a panel that moves on from inside setActive leaves nothing
 * for the wizard to do afterwards. Next on the last panel ends the installation.
 *
 * A silent install (property silentInstall=true) shows no window and asks nothing: the panels
 * move on by themselves, and if one stops, the installer ends saying which.
 */
public class Wizard extends JPanel implements ActionListener {

  Vector panels = new Vector();
  WizardPanel current = null;
  CardLayout cards = new CardLayout();
  JPanel cardPanel = new JPanel(cards);
  JButton previousButton = new JButton("< Previous");
  JButton nextButton = new JButton("Next >");
  JButton cancelButton = new JButton("Cancel");
  PropertyList propertyList;
  Log log;

  public Wizard(final PropertyList propertyList, final Log log) {
    this.propertyList = propertyList;
    this.log = log;
    setLayout(new BorderLayout());
    add(cardPanel, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(previousButton);
    buttons.add(nextButton);
    buttons.add(cancelButton);
    add(buttons, BorderLayout.SOUTH);
    previousButton.addActionListener(this);
    nextButton.addActionListener(this);
    cancelButton.addActionListener(this);
  }

  public void addPanel(final WizardPanel panel) {
    panel.wizard = this;
    // Cards are named by position, "0", "1" and so on, the names show uses to find them.
    cardPanel.add(panel, String.valueOf(panels.size()));
    panels.addElement(panel);
  }

  public WizardPanel getCurrentPanel() {
    return current;
  }

  boolean isSilent() {
    return propertyList.getBooleanProperty("silentInstall");
  }

  /**
   * Activates the first panel. In a silent install the panels have all moved on, and the
   * installer ended, unless one of them stopped.
   */
  public void start() {
    show(0);
    // In a silent install every panel that moves on reaches end(0) and exits, so returning here
    // means one stopped; that ends with status 1.
    if (isSilent()) {
      System.out.println("The installation stopped at "+current.getName());
      end(1);
    }
  }

  void show(final int index) {
    if (current != null) {
      // The old panel is left before the new one becomes current.
      current.setActive(false);
    }
    current = (WizardPanel)panels.elementAt(index);
    log.write("show "+current.getName());
    cards.show(cardPanel, String.valueOf(index));
    // Buttons are set before setActive(true), so a panel may change them during activation.
    nextButton.setEnabled(current.isNextButtonEnabled());
    previousButton.setEnabled(current.isPreviousButtonEnabled());
    // Last, because a panel may move on from here; a nested show then does all the work and
    // nothing follows.
    current.setActive(true);
  }

  public void showNextPanel() {
    // Before any panel is shown current is null, indexOf gives -1, and the first panel is shown.
    int index = panels.indexOf(current)+1;
    if (index < panels.size()) {
      show(index);
    } else {
      // Moving past the last panel is the only path to status 0.
      end(0);
    }
  }

  public void showPreviousPanel() {
    int index = panels.indexOf(current)-1;
    // Previous on the first panel does nothing.
    if (index >= 0) {
      show(index);
    }
  }

  public void showPanel(final String name) {
    for (int i = 0; i < panels.size(); i++) {
      // The first panel with the name is shown; a panel that keeps the default getName is found
      // only by its full class name.
      if (((WizardPanel)panels.elementAt(i)).getName().equals(name)) {
        show(i);
        return;
      }
    }
    // An unknown name is only logged; the current panel stays.
    log.write("no panel named "+name);
  }

  public void cancel() {
    log.write("cancelled at "+current.getName());
    end(1);
  }

  /**
   * Stops the log and ends the program.
   */
  void end(final int status) {
    log.write("end "+status);
    log.stopLogging();
    System.exit(status);
  }

  boolean ask(final String message, final String title, final String firstLabel, final String secondLabel) {
    if (isSilent()) {
      System.out.println(message);
      // A silent install prints the question and takes the second choice.
      return false;
    }
    Object[] options = {firstLabel, secondLabel};
    // Closing the dialog returns CLOSED_OPTION, which counts as the second choice.
    return JOptionPane.showOptionDialog(this, message, title, JOptionPane.YES_NO_OPTION,
      JOptionPane.QUESTION_MESSAGE, null, options, options[0]) == 0;
  }

  void note(final String[] message) {
    if (isSilent()) {
      for (int i = 0; i < message.length; i++) {
        System.out.println(message[i]);
      }
    } else {
      JOptionPane.showMessageDialog(this, message);
    }
  }

  public void actionPerformed(final ActionEvent event) {
    if (event.getSource() == nextButton) {
      showNextPanel();
    } else if (event.getSource() == previousButton) {
      showPreviousPanel();
    } else {
      // Any other source is the Cancel button.
      cancel();
    }
  }

}
