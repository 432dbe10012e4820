/*
 * Withdraws the escalate permission from a ticket whose current process task does not offer action
 * id 8. Permissions are left untouched when the ticket is null or has no current process or task.
 */
package com.inet.helpdesk.plugins.process.server;

import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketPermissionFilter;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.plugins.process.DBAccessor;
import com.inet.helpdesk.plugins.process.model.ActionVO;
import com.inet.helpdesk.plugins.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.process.model.TaskVO;

import java.io.IOException;
import java.util.List;

/**
 * Our permission filter may remove {@link TicketPermissionsInfo.TicketPermission#ESCALATABLE}
 */
public class ProcessTicketPermissionFilter implements TicketPermissionFilter
{

    private final DBAccessor db;

    /**
     * constructor
     */
    public ProcessTicketPermissionFilter( DBAccessor db )
    {

        this.db = db;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void filterPermissions( Ticket ticket, TicketPermissionsInfo permInfo ) throws IOException
    {
        // The permission list is fetched before the null check but only changed at the end, once
        // process and task are known.
        List<TicketPermissionsInfo.TicketPermission> permissions = permInfo.getPermissions();
        if( ticket == null )
        {
            return;
        }

        ProcessDataVO process = db.getCurrentProcessForTicket( ticket.getId() );

        if( process == null )
        {
            // nothing to do for us
            return;
        }

        TaskVO task = db.getCurrentTaskForTicket( ticket.getId() );
        if( task == null )
        {
            // cannot find task ...
            // nothing to do
            return;
        }

        boolean mayEscalate = false;

        List<ActionVO> actions = task.getActions();
        for( ActionVO actionVO : actions )
        {
            // 8 is the escalate action
            if( actionVO.getId() == 8 )
            {
                mayEscalate = true;
                break;
            }
        }
        // Only ESCALATABLE is removed; every other permission stays, and nothing is added when the
        // task does allow escalation.
        if( !mayEscalate )
        {
            permissions.remove( TicketPermissionsInfo.TicketPermission.ESCALATABLE );
        }
    }

}
