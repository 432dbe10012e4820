package com.inet.helpdesk.usersearch;

import com.inet.helpdesk.shared.search.rpc.UserListEntry;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

/**
 * Non-focusable single-selection list of UserListEntry2 entries. Mouse events on NoResults and
 * Information entries are dropped.
 */
public class SearchResultList extends JList {

  private static final long serialVersionUID = 1707896542226376926L;

  public SearchResultList( ListModel dataModel ) {
    super( dataModel );
    setFocusable( false );
    setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
  }

  public boolean hasSelection() {
    return getSelectedIndex() != -1;
  }

  /**
   * Prefers the first User entry, else index 0. When hasResults is false, the selection is only
   * cleared.
   */
  public void setDefaultSelectionAndScrollToTheTop() {
    clearSelection();
    if( hasResults() ) {
      //listeners are removed while the default selection is applied and added again afterwards
      ListSelectionListener[] listSelectionListeners = getListSelectionListeners();

      // Listeners are detached so this programmatic selection fires no selection events; they are
      // re-added afterwards.
      for( ListSelectionListener listSelectionListener : listSelectionListeners ) {
        removeListSelectionListener( listSelectionListener );
      }

      int indexOfEntryToBeSelected;
      int indexOfFirstUserEntry = getIndexOfFirstUserEntry();
      if( indexOfFirstUserEntry != -1 ) {
        indexOfEntryToBeSelected = indexOfFirstUserEntry;
      } else {
        indexOfEntryToBeSelected = 0;
      }

      setSelectedIndex( indexOfEntryToBeSelected );


      //it is assumed that the parent of a JList is a JViewport and the parent of a JViewport is a JScrollPane
      JViewport vp = ( JViewport )getParent();
      JScrollPane sp = ( JScrollPane )vp.getParent();

      final int scrollBarValue = calcVerticalScrollBarValueFor( indexOfEntryToBeSelected );

      ensureIndexIsVisible( indexOfEntryToBeSelected );
      // Overrides whatever position ensureIndexIsVisible chose with the computed value.
      sp.getVerticalScrollBar().setValue( scrollBarValue );

      for( ListSelectionListener listSelectionListener : listSelectionListeners ) {
        addListSelectionListener( listSelectionListener );
      }
    }
  }

  /**
   *
   * @param index the index of the row
   * @return number of pixels corresponding to the passed index.
   */
  private int calcVerticalScrollBarValueFor( int index ) {
    // Places the row as the last visible one. For example, 8 visible rows, index 10 and height 20
    // give shift 3 and value 60. This assumes all rows share this row's height.
    if( index < getVisibleRowCount() ) {
      return 0;
    } else {
      //determine how many additional rows to scroll, while ensuring the last visible row in the given viewport is filled
      int shift = index - ( getVisibleRowCount() - 1 );

      final Rectangle cellBounds = getCellBounds( index, index );
      return cellBounds.height * shift;
    }
  }

  /**
   * Shifts the selection up one page.
   */
  public void pageUp() {
    if( !hasResults() ) {
      return;
    }

    int previousSelection = getSelectedIndex();
    int visibleRowCount = getVisibleRowCount();
    int newSelection;

    // Moves up by visibleRowCount and clamps at 0; with no selection it goes to 0.
    if( previousSelection != -1 && previousSelection - visibleRowCount >= 0 ) {
      newSelection = previousSelection - visibleRowCount;
    } else {
      newSelection = 0;
    }
    setSelectedIndex( newSelection );
    ensureIndexIsVisible( newSelection );
  }

  /**
   * Shifts the selection down one page.
   */
  public void pageDown() {
    if( !hasResults() ) {
      return;
    }

    int previousSelection = getSelectedIndex();
    int visibleRowCount = getVisibleRowCount();
    int rowCount = getModel().getSize();

    int newSelection;

    // With no selection it goes to 0; otherwise it moves down by visibleRowCount and clamps at the
    // last row.
    if( previousSelection == -1 ) {
      newSelection = 0;
    } else if( previousSelection + visibleRowCount < rowCount ) {
      newSelection = previousSelection + visibleRowCount;
    } else {
      newSelection = rowCount - 1;
    }
    setSelectedIndex( newSelection );

    JScrollPane scrollpane = FindAncestorUtils.findScrollPane( this );
    JScrollBar scrollBar = scrollpane.getVerticalScrollBar();
    // rowCount is at least 1 here because hasResults passed. Integer division, e.g. maximum 1000
    // and 50 rows gives 20 per row; equal row heights are assumed.
    int scrollValuePerRow = scrollBar.getMaximum() / rowCount;
    scrollBar.setValue( newSelection * scrollValuePerRow );
  }

  /**
   * An empty model, or one holding only NoResults and Information entries, counts as having no
   * results.
   */
  protected boolean hasResults() {
    int numberOfEntries = getModel().getSize();

    if( numberOfEntries == 0 ) {
      return false;
    }

    for( int index = 0; index < numberOfEntries; index++ ) {
      UserListEntry2 entry = getElementAt( index );
      if( entry.getEntryType() != UserListEntry.UserListEntryType.NoResults && entry.getEntryType() != UserListEntry.UserListEntryType.Information ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns null out of range; the cast fails if the model holds another type.
   */
  public UserListEntry2 getElementAt( int index ) {
    if( index >= 0 && index < getModel().getSize() ) {
      return ( UserListEntry2 )getModel().getElementAt( index );
    } else {
      return null;
    }
  }

  protected UserListEntry.UserListEntryType getTypeOfElementAt( int index ) {
    if( index >= 0 && index < getModel().getSize() ) {
      return getElementAt( index ).getEntryType();
    } else {
      return null;
    }
  }

  /**
   * Returns -1 when no entry is of type User.
   */
  private int getIndexOfFirstUserEntry() {
    for( int index = 0; index < getModel().getSize(); index++ ) {
      if( getElementAt( index ).getEntryType() == UserListEntry.UserListEntryType.User ) {
        return index;
      }
    }
    return -1;
  }

  /**
   * The method iterates over all entries of the list and returns the number of entries with the type <code>UserListEntryType.User</code>.
   *
   * @return the number of user entries
   */
  protected int getNumberOfUserEntries() {
    int numberOfUserEntries = 0;
    for( int index = 0; index < getModel().getSize(); index++ ) {
      if( getElementAt( index ).getEntryType() == UserListEntry.UserListEntryType.User ) {
        numberOfUserEntries++;
      }
    }
    return numberOfUserEntries;
  }

  /**
   * Return <code>false</code> when the event is on a "NoResults" or "Information" entry.
   *
   * @param e the mouse event
   * @return <code>true</code> for all entries except the "NoResults" or "Information" entries, <code>false</code> otherwise
   */
  private boolean processEvent( MouseEvent e ) {
    // On an empty list, locationToIndex gives -1 and the event is passed on.
    int index = locationToIndex( e.getPoint() );
    if( index != -1 ) {
      UserListEntry2 entry = getElementAt( index );
      if( UserListEntry.UserListEntryType.NoResults == entry.getEntryType() ||
          UserListEntry.UserListEntryType.Information == entry.getEntryType() ) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected void processMouseEvent( MouseEvent e ) {
    // Dropping the event prevents selecting or hovering placeholder entries.
    if( processEvent( e ) ) {
      super.processMouseEvent( e );
    }
  }

  @Override
  protected void processMouseMotionEvent( MouseEvent e ) {
    if( processEvent( e ) ) {
      super.processMouseMotionEvent( e );
    }
  }
}
