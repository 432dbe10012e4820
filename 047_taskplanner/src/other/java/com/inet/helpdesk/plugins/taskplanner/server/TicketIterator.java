package com.inet.helpdesk.plugins.taskplanner.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An iterator for a list of tickets. The user needs to provide an implementation of a TicketListProvider this iterator
 * will check against and return the next information about tickets that are available
 */
public class TicketIterator implements Iterator<Map<String, String>> {

    /**
     * Last marker returned
     */
    private long lastMarker = 0;

    /**
     * hasNext synchronizes on this object, while next does not.
     */
    private final Object monitor;

    private final TicketListProvider provider;

    /**
     * A list of tickets the TicketIterator needs to work with.
     */
    public static interface TicketListProvider {

        /**
         * Register that the iterator has finished because no new tickets were found and the end of the series was
         * reached
         * 
         * @param timeWhenIteratorFinished the time the end of the series was reached
         */
        public void registerIteratorFinished(long timeWhenIteratorFinished);

        /**
         * @param lastTicketId see HDTaskPlannerDataListener#getNextCreatedTicketAfter
         * @return the next TicketEvent from the underlying implementation.
         */
        public HDTaskPlannerDataListener.TicketEvent getNextTicketAfter(long lastTicketId);
    }

    public TicketIterator(TicketListProvider provider, Object monitor) {
        this.provider = provider;
        this.monitor = monitor;
    }

    @Override
    public boolean hasNext() {
        synchronized (monitor) {
            // hasNext does not advance the marker, so repeated calls keep seeing the same ticket
            // until next is called.
            HDTaskPlannerDataListener.TicketEvent nextTicket = provider.getNextTicketAfter(lastMarker);
            if (nextTicket != null) {
                return true;
            }
            // The end time is recorded every time nothing is found, and cleanUp later passes it to
            // the listener.
            provider.registerIteratorFinished(System.currentTimeMillis());
            return false;
        }
    }

    @Override
    public Map<String, String> next() {
        HDTaskPlannerDataListener.TicketEvent nextTicket = provider.getNextTicketAfter(lastMarker);
        // Callers must call hasNext first; with nothing available, next returns null.
        if (nextTicket == null)
            return null;
        Map<String, String> result = new HashMap<>();
        // The id is stored as a string under "Ticket ID", the key behind the {Ticket ID}
        // placeholder.
        result.put(TicketCreatedSeries.PROPERTY_TICKETID, "" + nextTicket.ticketId);
        // The event's marker, not its ticket id, sets the position for the next lookup.
        lastMarker = nextTicket.getMarker();
        return result;
    }
}
