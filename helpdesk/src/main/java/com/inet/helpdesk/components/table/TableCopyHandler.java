/*
 * Adds copy entries to a table's popup menu and puts the chosen table text on the clipboard. The
 * constructor creates the menu items, each bound to a TableCopyAction that calls back into
 * copyTableData, copyFieldData or copyTicketID. With handleShow the handler also listens for popup
 * triggers on the table, updates the items for the clicked row and cell, and shows the popup
 * itself; otherwise the caller shows the popup and a listener refreshes the items from the current
 * selection. enableMenuItems fills bufferdedValue and ticketIdBuffer, which the later copy actions
 * read, so the popup must be prepared before an item fires.
 */
package com.inet.helpdesk.components.table;

import com.inet.helpdesk.components.DataObjectSelection;
import com.inet.helpdesk.components.TicketIdFormatter;
import com.inet.helpdesk.dialogs.orderdata.inquiry.Inquiry;

import inet.HelpDeskClient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableColumnModel;

/**
 * copy table data
 */
public class TableCopyHandler extends MouseAdapter
{
      /**
       * Action types handed to TableCopyAction, which switches on them.
       */
      protected static final int COPY_EVERYTHING = 1;
      protected static final int COPY_SELECTION = 2;
      protected static final int COPY_VALUE = 3;
      protected static final int COPY_TICKETNUMBER = 4;

      private JMenuItem copyAll;
      private JMenuItem copySelectedLine;
      private JMenuItem copyField;
      private JMenuItem copyTicketID;
      private JPopupMenu popup;
      /**
       * Model column that holds the ticket id; a negative value means no ticket id item is added.
       */
      private int orderNumberColumnIndex;

      private JTableImplementierung table;
      /**
       * Cell text captured when the popup was prepared; copyFieldData copies it unchanged.
       */
      private String bufferdedValue;

      /**
       * Raw ticket value of the row captured when the popup was prepared; copyTicketID accepts an
       * Inquiry or a Number.
       */
      private Object ticketIdBuffer;

      public TableCopyHandler( JPopupMenu popup, JTableImplementierung table, int orderNumberColumnIndex, boolean handleShow )
      {
            this.table = table;
            this.orderNumberColumnIndex = orderNumberColumnIndex;

            copyAll = new JMenuItem( HelpDeskClient.getTranslation( "CopyList" ) );
            copyAll.addActionListener( new TableCopyAction( COPY_EVERYTHING, this ) );
            popup.add( copyAll );

            copySelectedLine = new JMenuItem( HelpDeskClient.getTranslation( "CopyListSel" ) );
            copySelectedLine.addActionListener( new TableCopyAction( COPY_SELECTION, this ) );
            popup.add( copySelectedLine );

            // Only in this mode are the popup stored and the per-cell item added, so copyField
            // stays null otherwise.
            if( handleShow )
            {
                  this.popup = popup;
                  copyField = new JMenuItem( " " );
                  copyField.addActionListener( new TableCopyAction( COPY_VALUE, this ) );
                  popup.add( copyField );

                  table.addMouseListener( this );
            }
            else
                  popup.addPopupMenuListener( new PopupMenuListener()
                  {
                        @Override
                        public void popupMenuWillBecomeVisible( PopupMenuEvent e )
                        {
                              // No mouse position is known here, so -1 for both coordinates makes
                              // the row come from the current selection.
                              enableMenuItems( -1, -1 );
                        }

                        @Override
                        public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
                        {
                        }

                        @Override
                        public void popupMenuCanceled( PopupMenuEvent e )
                        {
                        }
                  } );

            // The ticket id item is added last, after the field item when that exists.
            if( orderNumberColumnIndex > -1 )
            {
                  copyTicketID = new JMenuItem( HelpDeskClient.getCombinedTranslation( "CopyCell", TicketIdFormatter.getTicketIdString() ) );
                  copyTicketID.addActionListener( new TableCopyAction( COPY_TICKETNUMBER, this ) );
                  popup.add( copyTicketID );
            }
      }

      private void enableMenuItems( int x, int y )
      {

            copyAll.setEnabled( table.getRowCount() > 0 );
            copySelectedLine.setEnabled( table.getSelectedRowCount() > 0 );

            if( copyField != null || copyTicketID != null )
            {
                  TableSortModel tsm = (TableSortModel)table.getModel();

                  // A mouse y picks the row under the pointer, e.g. y=45 with row height 16 gives
                  // row 2; without a position the selected row is used.
                  int row = y < 0 ? table.getSelectedRow() : y / table.getRowHeight();
                  // A click below the last row yields -1, which disables the ticket item and the
                  // field item.
                  if( row >= table.getRowCount() ) row = -1;
                  int selectionRow = table.getSelectedRow();
                  // Right-clicking an unselected row selects it, so the copy-selection item and
                  // the buffers refer to the same row.
                  if( row >= 0 && selectionRow != row ) table.setRowSelectionInterval( row, row );

                  if( copyField != null )
                  {
                        ExtendedTableColumn col = (ExtendedTableColumn)tsm.getColumn( x );

                        // Without a column or a row the header is null, and the item takes the
                        // disabled branch.
                        Object header = col != null && row >= 0 ? col.getHeaderValue() : null;
                        if( header instanceof String )
                        {
                              copyField.setText( HelpDeskClient.getCombinedTranslation( "CopyCell", header.toString() ) );
                              copyField.setEnabled( true );

                              Object targetObject = table.getModel().getValueAt( row, col.getModelIndex() );

                              // Formatting renderers turn the raw value into its displayed text
                              // before it is buffered.
                              if( targetObject != null && col.getCellRenderer() instanceof FormatTableCellRenderer )
                                    targetObject = ((FormatTableCellRenderer)col.getCellRenderer()).getSimpleFormattedValue( targetObject );

                              // Null cells buffer an empty string, so copyFieldData copies text
                              // even then.
                              bufferdedValue = targetObject != null ? targetObject.toString() : "";
                        }
                        else
                        {
                              copyField.setText( HelpDeskClient.getCombinedTranslation( "CopyCell", "" ) );
                              copyField.setEnabled( false );
                        }
                  }

                  if( copyTicketID != null )
                  {
                        copyTicketID.setEnabled( row >= 0 );
                        // The ticket value is read at the configured column index from the sort
                        // model's row values.
                        if( row >= 0 ) ticketIdBuffer = tsm.getRowValues( row )[orderNumberColumnIndex];
                  }
            }

      }

      private synchronized void handlePoupEvent( MouseEvent e )
      {
            // Items are updated for the clicked point before showing, so they reflect that row and
            // cell.
            enableMenuItems( e.getX(), e.getY() );
            try
            {
                  popup.show( e.getComponent(), e.getX(), e.getY() );
            }
            catch( Exception e1 )
            {
            }
      }

      /**
       * Show the popup-menu.
       * 
       * @param e MouseEvent
       */
      @Override
      public void mousePressed( MouseEvent e )
      {
            // Popup triggers arrive on press or on release depending on the platform, so both
            // events are checked.
            if( e.isPopupTrigger() )
            {
                  handlePoupEvent( e );
            }
      }

      /**
       * Show the popup-menu.
       * 
       * @param e MouseEvent
       */
      @Override
      public void mouseReleased( MouseEvent e )
      {
            if( e.isPopupTrigger() )
            {
                  handlePoupEvent( e );
            }
      }

      protected void moveToClipBoard( String toset )
      {
            try
            {
                  DataObjectSelection.setClipBoardText( toset, table );
            }
            catch( Exception ex )
            {
                  // Clipboard failures go to the client's stack trace output and are not passed on
                  // to the caller.
                  HelpDeskClient.stacktraceOut( ex, "TableCopyHandler", null );
            }
      }

      /**
       * copy entire table or only the selected rows
       */
      protected void copyTableData( boolean all )
      {
            StringBuffer buf = new StringBuffer();

            // The header line comes first, and the same column list is then used for every row.
            ArrayList<ExtendedTableColumn> columns = TableColumnDefinitionData.getVisibleColumns( buf, (DefaultTableColumnModel)table.getColumnModel() );
            TableSortModel data_model = (TableSortModel)table.getModel();

            if( all )
            {
                  for( int i = 0; i < data_model.getRowCount(); i++ )
                  {
                        TableColumnDefinitionData.writeInBuffer( data_model.getRowValues( i ), columns, buf );
                  }
            }
            else
            {
                  // Rows are copied in the order getSelectedRows returns them.
                  int[] rows = table.getSelectedRows();
                  for( int i = 0; i < rows.length; i++ )
                  {
                        TableColumnDefinitionData.writeInBuffer( data_model.getRowValues( rows[i] ), columns, buf );
                  }
            }
            moveToClipBoard( buf.toString() );
      }

      /**
       * copy one field
       */
      protected void copyFieldData()
      {
            moveToClipBoard( bufferdedValue );
      }

      /**
       * copy ticket id
       */
      protected void copyTicketID()
      {
            String zahl = null;
            if( ticketIdBuffer instanceof Inquiry )
            {
                  zahl = String.valueOf( ((Inquiry)ticketIdBuffer).getInquiryID() );
            }
            else if( ticketIdBuffer instanceof Number )
            {
                  zahl = ticketIdBuffer.toString();
            }

            // Any other value, including null when no row was ever prepared, throws instead of
            // copying.
            if( zahl == null ) throw new IllegalArgumentException( "Invalid Object for TicketID!" );

            // The number string is passed through TicketIdFormatter before it reaches the
            // clipboard.
            moveToClipBoard( TicketIdFormatter.getTicketID( zahl ) );
      }
}
