/*
 * Reacts to ticket change events by dropping ITIL links when a ticket's ITIL type switches between
 * a master type and a non-master type. For each changed ticket it compares the old and new ITIL
 * ids and skips changes it does not need to handle. It then asks the ItilLinkManager plugin either
 * to remove all links to the ticket as master or to remove the ticket's own link to its master.
 */
package com.inet.helpdesk.data.itil;

import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.plugin.ServerPluginManager;

import java.util.Objects;

/**
 * Handle updates of ITIL type to keep the platform ITIL linking consistent.
 */
public class ItilChangedTicketEventListener implements TicketEventListener
{

    @Override
    public void handleEvent( TicketEvent event )
    {
        event.getChangedTickets().forEach( ct -> {
            TicketVO oldTicket = ct.getOldTicket();
            TicketVO newTicket = ct.getNewTicket();
            // Skips entries where the old or new ticket is absent, or where the ITIL id did not
            // change.
            if( oldTicket == null || newTicket == null || Objects.equals( oldTicket.getItilID(), newTicket.getItilID() ) )
            {
                return;
            }

            // Entries that gain or lose an ITIL id entirely are also skipped, so no links are
            // touched for them.
            if( oldTicket.getItilID() == null || newTicket.getItilID() == null )
            {
                // was/is not an Itil ticket
                return;
            }
            int oldItil = oldTicket.getItilID().intValue();
            int newItil = newTicket.getItilID().intValue();
            ItilManager man = ItilManager.getInstance();
            ItilVO oldOne = man.get( oldItil );
            ItilVO newOne = man.get( newItil );
            // Only a flip of master status matters. A change between two master types, or between
            // two non-master types, keeps the existing links. For example, master to non-master
            // removes all slave links of this ticket.
            if( newOne.isMasterType() != oldOne.isMasterType() )
            {
                if( oldOne.isMasterType() )
                {
                    // have to remove all links from this master-ticket
                    ItilLinkManager man1 = (ItilLinkManager)ServerPluginManager.getInstance().getSingleInstance( ItilLinkManager.class );
                    man1.removeAllLinksToItilMaster( ct.getTicketID() );

                }
                else
                {
                    // have to remove this link to the master
                    ItilLinkManager man1 = (ItilLinkManager)ServerPluginManager.getInstance().getSingleInstance( ItilLinkManager.class );
                    man1.removeLinkFromItilSlaveToItilMaster( ct.getTicketID() );
                }
            }
        } );
    }


}
