package com.valbeza.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;

/**
 * Lays out a container row by row with a GridBagLayout. The components are placed with copies of
 * one shared GridBagConstraints, so a change to the defaults reaches every panel laid out after it.
 */
public class GridBagControl {

  static final int VerticalSpace = 10;

  /**
   * Static and shared by every GridBagControl.
   */
  static GridBagConstraints defaultConstraints = new GridBagConstraints();

  Container container;
  int row = 0;
  /**
   * True once the current row holds a component; addCentered uses it to close the row first.
   */
  boolean rowStarted = false;

  public GridBagControl(final Container container) {
    this.container = container;
    container.setLayout(new GridBagLayout());
  }

  /**
   * The shared constraints; every caller gets the same object.
   */
  public static GridBagConstraints getDefaultConstraints() {
    return defaultConstraints;
  }

  /**
   * Adds the component after the others of the current row.
   */
  public void add(final Component component) {
    add(getDefaultConstraints(), component);
  }

  public void add(final GridBagConstraints constraints, final Component component) {
    // Cloned, so setting the position reaches neither the shared defaults nor the caller's
    // constraints.
    GridBagConstraints c = (GridBagConstraints)constraints.clone();
    // RELATIVE places the component right after the last one added to this row.
    c.gridx = GridBagConstraints.RELATIVE;
    c.gridy = row;
    container.add(component, c);
    rowStarted = true;
  }

  /**
   * Adds the component last in the current row; the next one starts a new row.
   */
  public void endRow(final Component component) {
    GridBagConstraints c = (GridBagConstraints)getDefaultConstraints().clone();
    c.gridwidth = GridBagConstraints.REMAINDER;
    add(c, component);
    newRow();
  }

  /**
   * Adds the component centred in a row of its own.
   */
  public void addCentered(final Component component) {
    // A started row is closed first, so the component gets a row of its own; an empty current row
    // is reused.
    if (rowStarted) {
      newRow();
    }
    GridBagConstraints c = (GridBagConstraints)getDefaultConstraints().clone();
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.anchor = GridBagConstraints.CENTER;
    // NONE keeps the component at its preferred size, so CENTER can centre it.
    c.fill = GridBagConstraints.NONE;
    add(c, component);
    newRow();
  }

  /**
   * Adds an empty row of fixed height.
   */
  public void addVerticalSpace() {
    addCentered(Box.createVerticalStrut(VerticalSpace));
  }

  void newRow() {
    row++;
    rowStarted = false;
  }

}
