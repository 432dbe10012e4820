/*
 * Decides whether a newly opened ticket has its read status changed, and calls the final operation
 * once either way. The constructor does all the work. Status ID 100 or 101, plus the session
 * user's permission bit or membership access type 2 in the ticket's resource, queues a worker
 * through LockPane; every other case calls the operation immediately. The worker re-reads the
 * bundle status and acts only if the server status still matches the loaded one and the fifth
 * entry is -1. It then prepares a WriteBuendelStatus for status 103 with the SetBuendelStatus
 * statement.
 */
package com.inet.helpdesk.dialogs.orderdata;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.core.components.FinalOperation;
import com.inet.helpdesk.db.ResourceMembershipHandler;
import com.inet.helpdesk.dialogs.orderdata.model.TicketProcessingModelImpl;
import com.inet.helpdesk.dialogs.orderdata.model.UserModelWithPermission;
import com.inet.helpdesk.dialogs.orderdata.threadactions.WriteBuendelStatus;
import com.inet.helpdesk.util.CommandHandler;

import inet.HelpDeskClient;

import java.awt.Component;

/**
 * class to change the read status of a ticket when it is opened.
 */
public class TicketReadStatusManager
{
    /**
     * Stored in fields because the async worker reads them after the constructor returns.
     */
    private final HelpDeskClient instance;
    
    private final TicketProcessingModelImpl ticket;
    
    private final FinalOperation finalOperation;
    
    /**
     * @param lockReference for LockPane call in pool
     * @param client the applications client
     * @param ticketToTest of interest
     * @param operation to invoke after the test routine
     */
    public TicketReadStatusManager(Component lockReference, HelpDeskClient client, TicketProcessingModelImpl ticketToTest, FinalOperation operation)
    {
        this.ticket = ticketToTest;
        this.instance = client;
        this.finalOperation = operation;
        boolean setStatusSeen = false;
        // Example: status 101 with the session user holding access type 2 on the resource takes
        // the async path, while status 50 calls the operation at once.
        if( ticket.getStatus().getStatusId() == 100 || ticket.getStatus().getStatusId() == 101 )
        {
            UserModelWithPermission sessionUser = client.getSessionOwner();
            ResourceMembershipHandler memHandler = client.getDataCache().getResourceMemberships();
            int resId = ticket.getResource().getResourceId();
            int sessionUserId = sessionUser.getUsrId();
            if( ( sessionUser.getPermissions() & 0x100000 ) != 0 || memHandler.getAccessTypeForMembership( resId, sessionUserId ) == 2 )
            {
                // 2 -> Member(==notifyEntry)
                setStatusSeen = true;
            }
        }
        if( setStatusSeen )
        {
            LockPane.callInPool( lockReference, new AsyncWorker<Object, Object>()
            {
                @Override
                public Object call() throws Exception
                {
                    // Entry 0 is compared with the loaded status ID, and entry 4 must be -1 for
                    // the write to be prepared.
                    int[] ticketBaseData = instance.getBundleStatus( ticket.getTicketId() );
                    // only if the status on the server is still the one of the loaded ticket
                    if( ticket.getStatus().getStatusId() == ticketBaseData[0] )
                    {
                        if( ticketBaseData[4] == -1 )
                        {
                            // prepare writing the bundle status 103
                            WriteBuendelStatus writer = new WriteBuendelStatus( instance, ticket, instance.getDataCache().getStatus( 103 ), null, null );
                            CommandHandler.PreparedStatementWrapper preparedStatementWrapper = instance.getCommandHandler().getPreparedStatement( "HDS", "SetBuendelStatus", 6, false );
                            writer.setPreparedStatement( preparedStatementWrapper );
                        }
                    }
                    return null;
                }
                
                @Override
                public void onFailure( Throwable ex )
                {
                    // After a failure the final operation is invoked as well.
                    ex.printStackTrace();
                    if( finalOperation != null )
                        finalOperation.everythingDone();
                }
                
                @Override
                public void onSuccess( Object result )
                {
                    // The operation may be null. Success and failure each call it, so on this path
                    // it runs once whichever way the worker ends.
                    if( finalOperation != null )
                        finalOperation.everythingDone();
                    
                }
            } );
        }
        else
        {
            if( operation != null )
                operation.everythingDone();
        }
    }
    
}
