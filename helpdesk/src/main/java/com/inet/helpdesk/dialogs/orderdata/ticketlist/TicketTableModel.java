package com.inet.helpdesk.dialogs.orderdata.ticketlist;

import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;

/**
 * Defines methods that a table data model that contains ticket data.
 */
public interface TicketTableModel
{

    /**
     * Returns the TicketProcessingModel of the row selected in the table.
     *
     * @param row the row whose ticket model value is to be queried
     * @return the TicketProcessingModel of the row selected in the table, or null
     *         if the selected row contains no ticket data
     */
    public TicketProcessingModelImpl getTicketAtRow( int row );

}
