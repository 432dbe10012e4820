package com.inet.helpdesk.swing;

import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.core.ticketmanager.TicketActionChecker;
import com.inet.helpdesk.core.ticketmanager.TicketLinking;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.shared.communication.UpdateTicketLinks;

import java.util.HashSet;

/**
 * Provides functionality to link one ticket to other ticket
 */
public class UpdateTicketLinksImpl extends ProxyPacketHandler implements UpdateTicketLinks
{
    /**
     * - Describes that one ticket should
     * link to other ticket
     */
    public static final int LINK_TO   = 2;

    /**
     * - Describes that one ticket should
     * be linked from other ticket
     */
    public static final int LINK_FROM = 1;

    /**
     * Creates the ticket links.
     *
     * @param linkTyp the link typ
     * @param orderID the order id
     * @param toOrderID the to order id
     * @return the integer
     */
    @Override
    public Integer createTicketlinks( int linkTyp, int orderID, int toOrderID )
    {
        TicketLinking ticketLinking = TicketManager.getTicketLinking();
        TicketVO fromTicket = TicketManager.getReader().getTicket( orderID );
        TicketVO toTicket = TicketManager.getReader().getTicket( toOrderID );

        // Check basic permissions.
        TicketActionChecker actionChecker = TicketManager.getTicketActionChecker();
        MutableTicketData data = new MutableTicketData();
        data.put( Tickets.FIELD_LINKS, new HashSet<Integer>()
        {
            {
                add( toOrderID );
            }
        } );
        final ActionCheckError checkAktionUpdateTicketData = actionChecker
                                                                          .checkAktionUpdateTicketData( fromTicket,
                                                                                                        data );
        if( checkAktionUpdateTicketData != null )
        {
            return 4711;
        }

        boolean hasToLink = fromTicket.getLinkedTickets().contains( toOrderID );
        boolean hasBackLink = toTicket.getLinkedTickets().contains( orderID );

        int returnVal = 0;

        if( ( linkTyp & LINK_TO ) > 0 && !hasToLink )
        {
            returnVal = -1;
        }
        else if( ( ( linkTyp & LINK_TO ) > 0 && hasToLink || ( linkTyp & LINK_TO ) == 0 )
                 && ( ( linkTyp & LINK_FROM ) > 0 && hasBackLink || ( linkTyp & LINK_FROM ) == 0 ) )
        {
            return 1;
        }

        if( ( linkTyp & LINK_TO ) > 0 )
        {
            ticketLinking.addUniDirectionalLink( orderID, toOrderID );
        }
        if( ( linkTyp & LINK_FROM ) > 0 )
        {
            ticketLinking.addUniDirectionalLink( toOrderID, orderID );
        }

        return returnVal;
    }

    @Override
    public Class<?> getRemoteInterface()
    {
        return UpdateTicketLinks.class;
    }

    /**
     * Removes all ticket links from choosen ticket
     *
     * @param ticketID the ticket id
     */
    @Override
    public void removeAllLinksFromTicket( int ticketID )
    {
        TicketVO fromTicket = TicketManager.getReader().getTicket( ticketID );
        for( Integer linked : fromTicket.getLinkedTickets() )
        {
            TicketManager.getTicketLinking().removeUniDirectionalLinkBetween( ticketID, linked );
        }
    }

    /**
     * Removes a single ticket link from choosen ticket
     *
     * @param fromTicketID the from ticket id
     * @param toTicketID the to ticket id
     */
    @Override
    public void removeLink( int fromTicketID, int toTicketID )
    {
        TicketManager.getTicketLinking().removeUniDirectionalLinkBetween( fromTicketID, toTicketID );
    }
}
