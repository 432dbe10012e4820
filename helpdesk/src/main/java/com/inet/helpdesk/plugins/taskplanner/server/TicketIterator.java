package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.Iterator;
import java.util.Map;

/**
 * Iterator that enables feeding all current and future tickets to a Taskplanner task.
 * 
 */
public class TicketIterator implements Iterator<Map<String, String>>
{

    /**
     * An object that can provide a list of tickets, and the date when the last iteration was finished
     */
    public interface TicketListProvider
    {

        /**
         * Get the ticket that comes next after this date
         * 
         * @param marker The date to get the next ticket for
         * @return The ticket, or null if we have reached the end
         */
        public HDTaskPlannerDataListener.TicketEvent getNextTicketAfter( long marker );

        /**
         * Register that the iterator is finished until the given date
         * 
         * @param time the time until when the iterator is finished
         */
        public void registerIteratorFinished( long time );

    }

    /**
     * This is the marker of the last event handed out. The value 0 starts iteration from the
     * earliest event the provider returns.
     */
    private long lastMarker = 0;

    private final Object monitor;

    private final TicketListProvider provider;

    /**
     * @param provider A {@link TicketListProvider}
     * @param monitor The Object to be used for synchronization
     */
    public TicketIterator( TicketListProvider provider, Object monitor )
    {
        this.provider = provider;
        this.monitor = monitor;
    }

    /**
     * A series hands its iterator out, and it is consumed later on another thread, so each step of
     * the returned iterator runs in a scope of the given user.
     *
     * @param user the user whose rights the tickets are read with
     * @return this iterator, stepped as the given user
     */
    public Iterator<Map<String, String>> runningAs( GUID user )
    {
        return new Iterator<Map<String, String>>()
        {
            @Override
            public boolean hasNext()
            {
                try( UserAccountScope scope = UserAccountScope.create( user ) )
                {
                    return TicketIterator.this.hasNext();
                }
            }

            @Override
            public Map<String, String> next()
            {
                try( UserAccountScope scope = UserAccountScope.create( user ) )
                {
                    return TicketIterator.this.next();
                }
            }
        };
    }

    @Override
    public boolean hasNext()
    {
        // hasNext only looks ahead and never moves lastMarker. It holds the shared monitor while
        // it asks the provider.
        synchronized( monitor )
        {
            HDTaskPlannerDataListener.TicketEvent nextTicket = provider.getNextTicketAfter( lastMarker );
            if( nextTicket != null )
            {
                return true;
            }
            else
            {
                // Reaching the end reports the current time as the point up to which this
                // iteration is finished.
                provider.registerIteratorFinished( System.currentTimeMillis() );
                return false;
            }
        }
    }

    @Override
    public Map<String, String> next()
    {
        // When the provider is exhausted this returns null instead of throwing
        // NoSuchElementException.
        while( true )
        {
            HDTaskPlannerDataListener.TicketEvent nextTicket = provider.getNextTicketAfter( lastMarker );
            if( nextTicket == null )
            {
                return null;
            }

            try
            {
                TicketVO ticket = TicketManager.getReader().getTicket( nextTicket.ticketId );
                // The marker is advanced before the null check, so a ticket that no longer exists is
                // passed over instead of being fetched again.
                lastMarker = nextTicket.getMarker();
                if( ticket == null )
                {
                    // Each skipped ticket, whether missing or denied, moves on to the next loop pass.
                    continue;
                }
                else
                {
                    return HDPlaceholderUtils.fillPlaceholderValuesFor( ticket );
                }
            }
            catch( AccessDeniedException exc )
            {
                // skip this ticket and try the next one
                lastMarker = nextTicket.getMarker();
            }
        }
    }

}
