package com.inet.helpdesk.usersearch;

import com.inet.helpdesk.usersearch.bubbles.Bubble;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Resizer for the multiline search field. Class implements {@link #resize()} routines for resizing the main {@link #searchPane} and relocating the {@link #listWindow}.
 */
public class MultiLineFieldResizer implements DocumentListener {

  private static final int BOTTOM_MARGIN = 2;

  private static final int ONE_LINE_HEIGHT = SearchPane.SINGLE_LINE_FIELD_PREFERRED_HEIGHT;

  /**
   * The two-line height adds one bubble plus the bottom margin. The three-line height adds a
   * second bubble with no extra margin.
   */
  private static final int TWO_LINE_HEIGHT = ONE_LINE_HEIGHT + Bubble.BUBBLE_FIXED_HEIGHT + BOTTOM_MARGIN;

  private static final int THREE_LINE_HEIGHT = TWO_LINE_HEIGHT + Bubble.BUBBLE_FIXED_HEIGHT;

  private SearchPane searchPane;

  private UserListWindow listWindow;

  public MultiLineFieldResizer( SearchPane searchPane, UserListWindow listWindow ) {
    this.searchPane = searchPane;
    this.listWindow = listWindow;
  }

  @Override
  public void insertUpdate( DocumentEvent e ) {
    // The resize is deferred so the field's preferred height is read after the current document
    // event has been handled.
    SwingUtilities.invokeLater( new Runnable() {

      @Override
      public void run() {
        resize();
      }
    } );
  }

  @Override
  public void removeUpdate( DocumentEvent e ) {
    SwingUtilities.invokeLater( new Runnable() {

      @Override
      public void run() {
        resize();
      }
    } );
  }

  @Override
  public void changedUpdate( DocumentEvent e ) {
    SwingUtilities.invokeLater( new Runnable() {

      @Override
      public void run() {
        resize();
      }
    } );
  }

  /**
   * Makes the required resize ( if any ) of the enclosing SearchPane to fit the preferred height of the search field. The height is snapped to one, two or three lines
   * of bubbles.
   */
  void resize() {
    // make the search pane fit its contents
    Dimension size = searchPane.getSearchField().getPreferredSize();
    int newHeight = size.height;
    resize( newHeight );
  }

  void resize( int newHeight ) {
    int currentHeight = searchPane.getSize().height;

    // Heights snap up to one of three steps. Anything above the two-line height becomes the
    // three-line height, so the pane never grows past three lines.
    if( newHeight > TWO_LINE_HEIGHT ) {
      newHeight = THREE_LINE_HEIGHT;
    } else if( newHeight > ONE_LINE_HEIGHT ) {
      newHeight = TWO_LINE_HEIGHT;
    } else {
      newHeight = ONE_LINE_HEIGHT;
    }

    // process changes the SearchPane might require in its size.
    if( newHeight != currentHeight ) {
      // The pane is resized and the list window relocated only when the snapped height differs
      // from the current one.
      setNewHeight( searchPane, newHeight );
      // move the list window to fit at the same distance
      if( listWindow != null ) {
        listWindow.resizeAndRelocate();
      }
    }
  }

  /**
   * Sets the specified <code>newHeight</code>, as new height for the specified <code>component</code>.
   * 
   * @param component the specified component to resize;
   * @param newHeight the new height intended;
   */
  private void setNewHeight( Component component, int newHeight ) {
    component.setSize( new Dimension( component.getSize().width, newHeight ) );
    component.setPreferredSize( new Dimension( component.getPreferredSize().width, newHeight ) );
    component.validate();

    // The grandparent is revalidated, not the direct parent.
    Container container = component.getParent();
    if( container != null ) {
      container = container.getParent();
      if( container != null ) {
        container.invalidate();
        container.validate();
      }
    }
  }
}
