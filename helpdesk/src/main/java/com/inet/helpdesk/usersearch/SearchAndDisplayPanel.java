package com.inet.helpdesk.usersearch;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 
 * Panel for the search field and the array of results.
 *
 */
@SuppressWarnings("serial")
public class SearchAndDisplayPanel extends JPanel implements ListContainer {

  static final double[] COLUMNS = new double[]{ TableLayout.FILL };

  /**
   * The search pane gets its preferred height, and the list fills the remaining height.
   */
  static final double[] ROWS = new double[]{ TableLayout.PREFERRED, TableLayout.FILL };

  /** The size of the border. */
  static final int DIALOG_BORDER = 3;

  private SearchPane searchPane;

  private JScrollPane listScrollPane;

  /**
   * Creates a panel which arranges <code>searchPane</code> at top and <code>listScrollPane</code> at bottom.
   * 
   * @param searchPane
   * @param listScrollPane
   */
  protected SearchAndDisplayPanel( SearchPane searchPane, JScrollPane listScrollPane ) {
    TableLayout tl = new TableLayout( COLUMNS, ROWS );
    tl.setVGap( 10 );
    setLayout( tl );
    add( searchPane, "0,0" );
    add( listScrollPane, "0,1" );

    this.searchPane = searchPane;
    this.listScrollPane = listScrollPane;
  }

  public SearchPane getSearchPane() {
    return searchPane;
  }

  @Override
  public Dimension getListAreaSize() {
    Dimension dim = listScrollPane.getSize();
    // widen by the borders on both sides
    dim.width += 26;
    return dim;
  }

  @Override
  public Point getListAreaPosition() {
    // getLocationOnScreen() throws IllegalComponentStateException unless the scroll pane is
    // showing on screen.
    final Point p = listScrollPane.getLocationOnScreen();
    // shift left by the border on one side
    p.x -= 13;
    return p;
  }

}
