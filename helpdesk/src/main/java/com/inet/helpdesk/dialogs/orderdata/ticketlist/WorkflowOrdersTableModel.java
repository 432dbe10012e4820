package com.inet.helpdesk.dialogs.orderdata.ticketlist;

import com.inet.helpdesk.components.table.TableSortModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;

/**
 * TableModel fuer die Tabelle anzeige des Ticketfensters
 *
 */
public class WorkflowOrdersTableModel extends TableSortModel implements TicketTableModel
{

    //@formatter:off
    public static final int COLUMN_COUNT            = 9;
   
    /**
     * The indexes must stay 0 to COLUMN_COUNT - 1 and match the switch in getValueAtIntern, since
     * ticketDataToArray walks them in order.
     */
    public static final int STATUS_IMAGE_COLUMN     = 0;
    public static final int ATTACHMENT_COLUMN       = 1;
    public static final int TICKET_NUMBER_COLUMN    = 2;    
    public static final int SUBJECT_COLUMN          = 3;    
    public static final int AFTER_ONE_COLUMN        = 4;    
    public static final int AFTER_TWO_COLUMN        = 5;    
    public static final int LATESTSTART_COLUMN      = 6;    
    public static final int RESOURCE_NAME_COLUMN    = 7;    
    public static final int DEADLINE_DATE_COLUMN    = 8;    
    //@formatter:on


    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValueAt( int row, int column )
    {
        TicketProcessingModelImpl ticket = getTicketAtRow( row );
        if( ticket != null )
        {
            return getValueAtIntern( ticket, column );
        }
        return null;
    }

    /**
     * Returns the value of the given model row and column without view index conversion.
     *
     * @param row the model row
     * @param column the column
     * @return the value or null if row or column is out of range
     */
    public Object getValueAtIntern( int row, int column )
    {
        // This takes a model row with no view conversion. A negative column passes this check and
        // yields null from the switch.
        if( row > -1 && row < rows.size() && column < COLUMN_COUNT )
        {
            return getValueAtIntern( (TicketProcessingModelImpl)rows.elementAt( row ), column );
        }
        return null;
    }

    /**
     * Returns the value of the given column for the ticket.
     *
     * @param ticket the ticket
     * @param column the column
     * @return the value or null for an unknown column
     */
    private Object getValueAtIntern( TicketProcessingModelImpl ticket, int column )
    {
        switch( column )
        {
            case STATUS_IMAGE_COLUMN :
                return ticket.getStatus();
            case ATTACHMENT_COLUMN :
                return ticket.getData().getAttachments();
            case TICKET_NUMBER_COLUMN :
                return ticket.getTicketId();
            case SUBJECT_COLUMN :
                return ticket.getData().getSubject();
            // These three columns need active workflow data. Only tickets built by
            // TicketBuilder.getWorkflowTicket have it set.
            case AFTER_ONE_COLUMN :
                return ticket.getActiveWorkflowData().getAfterExecutionOfOne();
            case AFTER_TWO_COLUMN :
                return ticket.getActiveWorkflowData().getAfterExecutionOfTwo();
            case LATESTSTART_COLUMN :
                return ticket.getActiveWorkflowData().getLatestStart();
            case RESOURCE_NAME_COLUMN :
                return ticket.getResource().getName();
            case DEADLINE_DATE_COLUMN :
                return ticket.getData().getDeadline();
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnCount()
    {
        return COLUMN_COUNT;
    }

    /**
     * Returns the column values of the ticket.
     *
     * @param ticket the ticket
     * @return the values of all columns
     */
    public Object[] ticketDataToArray( TicketProcessingModelImpl ticket )
    {
        Object[] data = new Object[COLUMN_COUNT];

        for( int i = 0; i < data.length; i++ )
        {
            data[i] = getValueAtIntern( ticket, i );
        }
        return data;
    }

    /**
     * Returns the TicketProcessingModel of the row selected.
     *
     * @param row the row whose ticket model value is to be queried
     * @return the TicketProcessingModel of the row selected in the table
     */
    @Override
    public TicketProcessingModelImpl getTicketAtRow( int row )
    {
        // row is a view index. It is checked against rows.size() and then converted with
        // modelIndex before the lookup.
        if( row < rows.size() && row >= 0 )
        {
            row = modelIndex( row );
            return (TicketProcessingModelImpl)rows.elementAt( row );
        }
        return null;
    }

    /**
     * @param row the row whose ticket model value is to be queried
     * @return the Ticket to the given row.
     */
    public TicketProcessingModelImpl getTicketAtModelRow( int row )
    {
        if( row < rows.size() && row >= 0 )
        {
            return (TicketProcessingModelImpl)rows.elementAt( row );
        }
        return null;
    }

    /**
     * Removes the specified ticket.
     *
     * @param ticket
     */
    public void removeTicket( TicketProcessingModelImpl ticket )
    {
        // Expects the ticket to be in the model; indexOf compares with equals.
        int row = rows.indexOf( ticket );
        removeRow( row );
    }

    /**
     * Add row to the end.
     *
     * @param ticket the ticket data model of the row
     */
    public void addRow( TicketProcessingModelImpl ticket )
    {
        int rowCount = rows.size();
        rows.add( ticket );
        // The new row's index is the old size, e.g. 3 rows before means index 3.
        super.fireTableRowsInserted( rowCount, rowCount );
    }

    /**
     * Add the specified ticket to the selection of the view table.
     *
     * @param keyTicket the ticket to create a selection for
     * @see javax.swing.ListSelectionModel#addSelectionInterval(int, int)
     */
    public void addRowToSelection( TicketProcessingModelImpl keyTicket )
    {
        // Matches by ticket id, not by identity. The model index is converted to a view index
        // before selecting.
        int index = findTicketIndex( keyTicket.getTicketId() );
        if( index > -1 )
        {
            int row = getViewIndex( index );
            getTableHeader().getTable().getSelectionModel().addSelectionInterval( row, row );
        }
    }

    /**
     * @param searchedId
     * @return the model index of the ticket or -1 if not found.
     */
    private int findTicketIndex( Integer searchedId )
    {
        for( int row = 0; row < rows.size(); row++ )
        {
            TicketProcessingModelImpl ticket = (TicketProcessingModelImpl)rows.elementAt( row );
            // Every row's ticket id must be non-null. With duplicate ids the first model row wins.
            if( ticket.getTicketId().equals( searchedId ) )
            {
                return row;
            }
        }

        return -1;
    }
}
