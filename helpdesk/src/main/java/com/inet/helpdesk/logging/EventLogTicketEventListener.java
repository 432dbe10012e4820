package com.inet.helpdesk.logging;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.shared.model.Status;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Writes the life cycle of tickets into the event log: created, finished, marked as deleted, reactivated and fully
 * deleted, with the user who is responsible for the change.
 */
public class EventLogTicketEventListener implements TicketEventListener {

    @Override
    public void handleEvent( TicketEvent event ) {
        UserAccount responsible = UserManager.getInstance().getUserAccount( event.getResponsibleUserAccountID() );
        for( ChangedTicketVO changed : event.getChangedTickets() ) {
            TicketEventLog entry = getEntry( changed.getOldTicket(), changed.getNewTicket() );
            if( entry != null ) {
                entry.log( responsible, changed.getTicketID() );
            }
        }
    }

    /**
     * @param oldTicket the ticket before the change, null if it was created
     * @param newTicket the ticket after the change, null if it was deleted from the database
     * @return the entry of the change, or null if the change is none of the life cycle
     */
    private static TicketEventLog getEntry( TicketVO oldTicket, TicketVO newTicket ) {
        if( oldTicket == null ) {
            return newTicket == null ? null : TicketEventLog.Created;
        }
        if( newTicket == null ) {
            return TicketEventLog.FullyDeleted;
        }
        int oldStatus = oldTicket.getStatusID();
        int newStatus = newTicket.getStatusID();
        if( Status.isDeletedStatus( newStatus ) && !Status.isDeletedStatus( oldStatus ) ) {
            return TicketEventLog.MarkedAsDeleted;
        }
        if( Status.isClosedStatus( newStatus ) && !Status.isClosedStatus( oldStatus ) ) {
            return TicketEventLog.Finished;
        }
        if( Status.isOpenStatus( newStatus ) && Status.isClosedOrDeletedStatus( oldStatus ) ) {
            return TicketEventLog.Reactivated;
        }
        return null;
    }
}
