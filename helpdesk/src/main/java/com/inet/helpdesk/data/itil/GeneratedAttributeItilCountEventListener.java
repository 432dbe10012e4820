package com.inet.helpdesk.data.itil;

import java.util.HashMap;
import java.util.Map;

import com.inet.helpdesk.core.data.ItilLinkManager.ItilLinkChangeEvent;
import com.inet.helpdesk.core.data.ItilLinkManager.ItilLinkChangeListener;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.tickets.GeneratedTicketAttribute;

/**
 * Sends a change event for each ticket whose count of linked ITIL tickets changed, so that its index and the
 * clients get the new count.
 */
public class GeneratedAttributeItilCountEventListener implements ItilLinkChangeListener {

    @Override
    public void dataChanged( ItilLinkChangeEvent event ) {
        Map<Integer, Map<GeneratedTicketAttribute, Object>> changed = new HashMap<>();
        for( Integer ticketId : event.getChangedTickets() ) {
            // the old counts are not kept, so no old generated values are handed on
            changed.put( ticketId, new HashMap<>() );
        }
        if( !changed.isEmpty() ) {
            TicketManager.extending().getGeneratedAttributeEventSender().sendEventForGeneratedAttributeChanged( changed );
        }
    }
}
