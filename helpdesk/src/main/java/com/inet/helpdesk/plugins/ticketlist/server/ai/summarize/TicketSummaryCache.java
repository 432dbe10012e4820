package com.inet.helpdesk.plugins.ticketlist.server.ai.summarize;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.cache.MemoryStoreMap;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;

/**
 * Keeps the problem/solution entries that the AI made of a ticket until the ticket changes.
 */
public class TicketSummaryCache implements TicketEventListener {

    private static final TicketSummaryCache                      INSTANCE  = new TicketSummaryCache();

    private final MemoryStoreMap<Integer, List<Map<String, String>>> kbEntries = new MemoryStoreMap<>( 3600, true );

    private TicketSummaryCache() {
    }

    /**
     * @return the single instance
     */
    public static TicketSummaryCache getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the cached problem/solution entries of a ticket.
     * @param ticketId the id of the ticket
     * @return the entries or null if none are cached
     */
    @Nullable
    public List<Map<String, String>> getKBDescEntries( int ticketId ) {
        synchronized( kbEntries ) {
            return kbEntries.get( ticketId );
        }
    }

    /**
     * Caches the problem/solution entries of a ticket.
     * @param ticketId the id of the ticket
     * @param entries the entries, each with the keys "problem" and "solution"
     */
    public void putKBDescEntries( int ticketId, @Nonnull List<Map<String, String>> entries ) {
        synchronized( kbEntries ) {
            kbEntries.put( ticketId, entries );
        }
    }

    /**
     * Drops what is cached for the changed tickets.
     */
    @Override
    public void handleEvent( TicketEvent event ) {
        for( ChangedTicketVO changed : event.getChangedTickets() ) {
            synchronized( kbEntries ) {
                kbEntries.remove( changed.getTicketID() );
            }
        }
    }
}
