package com.inet.helpdesk.core.components;

import java.util.EventObject;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * 
 * Simple editable list.
 */
@SuppressWarnings( "serial" )
public abstract class EditableList
  extends JList
{

  /** indicator string to be fired when value is changed. Also used when value is not changed but set again */
  public static final String VALUE_EDITING  = "editvalue";

  /** indicator string to be fired when value is moved in list (when there's any order). */
  public static final String MOVE_OPERATION = "move";

  /**
   * Subclasses supply the ListModel. The editing, moving and sorting behaviour is left to them,
   * and so is firing VALUE_EDITING or MOVE_OPERATION. Per the addValue contract, addValue does not
   * scroll, so callers call ensureIndexIsVisible themselves when needed.
   */
  protected EditableList( ListModel dataModel )
  {
    super( dataModel );
  }

  /**
   * Set an entry value to a given index. Can be used from outside to set some value in list
   * 
   * @param aValue the value to set
   * @param rowIndex the index of the entry
   */
  public abstract void setValueAt( Object aValue, int rowIndex );

  /**
   * Append an Column value at the end of values, when there's a order in list. List is not
   * scrolling to that position. You need to call {@link #ensureIndexIsVisible(int)} , if really needed
   * 
   * @param value the value to append
   */
  public abstract void addValue( Object value );

  /**
   * Remove the Value with given Index from list if there is any
   * 
   * @param index the index of value to remove
   */
  public abstract void removeValueAt( int index );

  /**
   * Start editing a cell at given row Index on given EventObject for a mouse event or when getting focus.
   * 
   * @param row the row index
   * @param event Arbitrary object.
   * @return true if editing was started
   */
  public abstract boolean editCellAt( int row, EventObject event );

  /**
   * Sort the list.
   */
  public abstract void sort();
}
