/*
 * Menu action that forwards a click to a TableCopyHandler, choosing the call by the type constant
 * given at construction: copy all rows, copy selected rows, copy the buffered cell value or copy
 * the ticket id.
 */
package com.inet.helpdesk.components.table;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class TableCopyAction extends AbstractAction
{
      private static final long serialVersionUID = 1L;
      private int type;
      private TableCopyHandler handler;

      /**
       * @param type kind of copy operation
       * @param handler handler that performs the copy
       */
      public TableCopyAction( int type, TableCopyHandler handler )
      {
            this.type = type;
            this.handler = handler;
      }

      /**
       * @param e
       */
      @Override
      public void actionPerformed( ActionEvent e )
      {
            // Unknown type values reach the default branch and do nothing.
            switch( type )
            {
            case TableCopyHandler.COPY_EVERYTHING:
                  handler.copyTableData( true );
                  break;
            case TableCopyHandler.COPY_SELECTION:
                  handler.copyTableData( false );
                  break;
            case TableCopyHandler.COPY_VALUE:
                  handler.copyFieldData();
                  break;
            case TableCopyHandler.COPY_TICKETNUMBER:
                  handler.copyTicketID();
                  break;
            default:
                  break;
            }
      }
}
