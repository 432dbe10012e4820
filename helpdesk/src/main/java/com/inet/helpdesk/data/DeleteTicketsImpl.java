package com.inet.helpdesk.data;

import java.io.IOException;

import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.shared.communication.DeleteTickets;

/**
 * Server side of the {@link DeleteTickets} remote interface: deletes tickets of the desktop client as its user,
 * with the text of the deletion as the text of the step.
 */
public class DeleteTicketsImpl extends ProxyPacketHandler implements DeleteTickets {

    @Override
    public Class<?> getRemoteInterface() {
        return DeleteTickets.class;
    }

    @Override
    public void executeDelete( int[] ticketIds, boolean onlyInquiries, int sessionId, String reason ) throws IOException {
        try {
            for( int ticketId : ticketIds ) {
                if( onlyInquiries ) {
                    TicketVO ticket = TicketManager.getReader().getTicket( ticketId );
                    if( ticket == null || ticket.isDispatched() ) {
                        continue;
                    }
                }
                TicketManager.getManipulator().deleteTicket( ticketId, ReaStepTextVO.of( reason, false ), ExtensionArguments.create() );
            }
        } catch( RuntimeException e ) {
            throw new IOException( e.getMessage(), e );
        }
    }
}
