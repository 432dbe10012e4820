/*
 * Keeps the ticket search data cache in step with ticket changes and sends TicketEvents to the
 * listeners registered here. A change collector result supplies old and new indexing data for each
 * ticket, plus the changed tickets used for the event. The cache is updated for every pair before
 * any event is built. The dispatcher belongs to this instance, so only listeners registered
 * through it are notified.
 */
package com.inet.helpdesk.ticketmanager.internal;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.ticketmanager.search.TicketDataForIndexingVO;
import com.inet.helpdesk.ticketmanager.search.TicketSearchDataCache;
import com.inet.thread.EventDispatcher;

import java.util.List;

import javax.annotation.Nonnull;

public class IndexUpdateAndEvents
{

    private final TicketSearchDataCache searchDataCache;

    private final EventDispatcher<TicketEventListener> eventDispatcher = new EventDispatcher<>();

    /**
     * @param searchDataCache the cache of the search data to keep up to date
     */
    public IndexUpdateAndEvents(TicketSearchDataCache searchDataCache)
    {
        this.searchDataCache = searchDataCache;
    }

    public void handleTicketChangeCollectorResult(TicketChangeCollector.TicketChangeCollectorResult result, boolean sendEvent)
    {
        for (TicketDataForIndexingVO.TicketDataForIndexingVOPair pair : result.getDataForIndexing())
        {
            TicketDataForIndexingVO oldData = pair.getOldData();
            TicketDataForIndexingVO newData = pair.getNewData();
            // A missing old state marks a created ticket and a missing new state marks a deleted
            // one. With both present, the cache receives the update with both states.
            if (oldData == null)
            {
                searchDataCache.ticketCreated(newData);
            }
            else if (newData == null)
            {
                searchDataCache.ticketDeleted(oldData);
            }
            else
            {
                searchDataCache.ticketUpdated(oldData, newData);
            }
        }

        // With sendEvent false, only the cache changes and listeners learn nothing of this result.
        if (sendEvent)
        {
            dispatchEvent(result.getDataForEvent());
        }
    }

    public void dispatchEvent(List<ChangedTicketVO> changedTickets)
    {
        // All changed tickets go into one event, so a listener sees the whole batch at once.
        TicketEvent event = new TicketEvent(changedTickets);
        eventDispatcher.dispatchEvent(listener -> {
            try
            {
                listener.handleEvent(event);
            }
            catch (Throwable ex)
            {
                // A Throwable from a listener is logged instead of being passed back to the
                // dispatcher.
                HDLogger.error(ex);
            }
        });
    }

    public void registerListener(@Nonnull TicketEventListener listener)
    {
        eventDispatcher.registerListener(listener);
    }
    
    public void unregisterListener(@Nonnull TicketEventListener listener)
    {
        eventDispatcher.unregisterListener(listener);
    }

    /**
     * Adds ticket to search data cache
     * @param ticketDataForIndexingVO information contained in TicketDataForIndexingVO for new ticket
     */
    public void ticketCreated(TicketDataForIndexingVO ticketDataForIndexingVO)
    {
        // Only the cache is updated here. No event is dispatched.
        searchDataCache.ticketCreated(ticketDataForIndexingVO);
    }
}
