package com.inet.helpdesk.dialogs.orderdata.dispatch;

import com.inet.helpdesk.DataChangeEvent;
import com.inet.helpdesk.core.DataChangeListener;

import java.util.ArrayList;

/**
 * Notification for all data changes in the dialogs
 */
public class DispatchDataNotification
{
    private ArrayList<DataChangeListener> listeners = new ArrayList<DataChangeListener>();

    /**
     * Adds a data change listener to the notification
     *
     * @param listener
     *            the listener to add
     */
    public void addDataChangeListener( DataChangeListener listener )
    {
        listeners.add( listener );
    }

    /**
     * Fires a data change event to all listeners
     *
     * @param ticket
     *            the ticket or null to signalize that this ticket should be
     *            removed
     */
    public void fireDataChangeEvent( CallNode ticket )
    {
        // A null ticket gives a null key and a false flag, which listeners read as removal of the
        // ticket.
        Integer key = ticket != null ? new Integer( ticket.getTicketId() ) : null;
        DataChangeEvent evt = new DataChangeEvent( key, DataChangeEvent.CHANGES.TICKET_DATA, ticket != null );

        // Listeners run in registration order on the calling thread. A listener added twice is
        // notified twice. An exception stops the remaining listeners.
        for( DataChangeListener listner : listeners )
        {
            listner.dataChanged( evt );
        }
    }
}
