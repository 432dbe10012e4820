package com.inet.helpdesk.server.tickets;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.List;

/**
 * Sets ticket to "read" if a state "unread" (new / message) was accessed.
 */
public class SetTicketReadAfterAccess
{

    /**
     * Sets read-status ("gelesen") if a user has read access and any other session-Reader has read/write-access.
     * @param ticketId id of accessed ticket
     * @param usersWithReadAccess list of GUIDs of user accounts with read access
     */
    public static void setTicketReadIfReadAccessedBySupporter(int ticketId, List<GUID> usersWithReadAccess)
    {
        TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketId);
        if( ticket.getStatusID() == 100
            || ticket.getStatusID() == 101 )
        {
            // Bei anderen Lesern nachschauen, ob dieses Ticket read-write verwendet
            GUID accessor = anySessionReaderHasWritePermissions(ticket, usersWithReadAccess);
            if (accessor != null)
            {
                try (UserAccountScope scope = UserAccountScope.create(accessor))
                {
                    TicketManager.getManipulator().changeTicketStatusToRead(ticket.getID());
                }
            }
        }
    }

    /**
     * Returns first found userID with read/write access.
     *
     * @param ticket Checked ticket.
     * @param usersWithReadAccess List of users, having read access to ticket.
     * @return Found userID with write access or null.
     */
    private static GUID anySessionReaderHasWritePermissions(TicketVO ticket, List<GUID> usersWithReadAccess)
    {
        for( GUID user : usersWithReadAccess )
        {
            try( UserAccountScope scope = UserAccountScope.create(user) )
            {
                TicketPermissionContext ticketPermissionInfo = TicketManager.getTicketPermissionChecker()
                        .getTicketPermissionInfo(ticket.getID());
                if (ticketPermissionInfo == null || ticketPermissionInfo.getResourceAccess() != TicketPermissionContext.TicketAccess.READWRITE)
                {
                    continue;
                }
                return user;
            }
        }
        return null;
    }

}
