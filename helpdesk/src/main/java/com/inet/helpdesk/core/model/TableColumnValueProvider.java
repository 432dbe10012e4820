package com.inet.helpdesk.core.model;

import com.inet.helpdesk.core.constants.TicketColumnConstants;

/**
 * Interface that defines a provider for table column values.
 * Classes that implement this interface are responsible for
 * providing values with {@link #getValueAt(TicketViewModel, int)}
 * for a column with the id defined by {@link #isProviderFor(int)}.
 * 
 * 
 */
public interface TableColumnValueProvider extends TicketColumnConstants {

    /**
     * This custom valueProvider is a provider for which column?
     * 
     * @param columnId the column id for which the provider should work
     * @return <code>true</code> if the implementation can provide values for the given column id, else
     *         <code>false</code>
     */
    boolean isProviderFor( int columnId );

    /**
     * Returns the value at the given index
     * @param ticket the ticket
     * @param columnIndex the index of the column
     * @return the Object for the value
     */
    Object getValueAt( TicketViewModel ticket, int columnIndex );

    /**
     * Returns the value at the given index
     * 
     * @param tableId the Object from the tableId column
     * @param columnIndex the index of the column 
     * @return the Object for the value
     */
    Object getValueAt( Object tableId, int columnIndex );
}
