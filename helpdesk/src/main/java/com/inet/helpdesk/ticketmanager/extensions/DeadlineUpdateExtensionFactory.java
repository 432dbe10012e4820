/*
 * Fills in a ticket's deadline from its resource, its priority and a start date, both when a
 * ticket is created and when an existing ticket is written. On creation the deadline counts from
 * the current time. On later writes it counts from the start date of the old ticket's dispatching
 * ReaStep. Both paths end in setDeadlineInMutableTicketData, which asks ResourceTimelineManager
 * for the target time and stores it in the new ticket data. A deadline key already present in the
 * new data is never overwritten.
 */
package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtension;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.extension.UpdateTicketDataExtension;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;

import java.util.Date;

import srv.controller.ticket.timeline.ResourceTimelineManager;

/**
 * Calculates the deadline of a ticket from its resource and priority on creation and on changes.
 */
public class DeadlineUpdateExtensionFactory implements UpdateTicketDataExtension, CreateTicketExtensionFactory
{

    /**
     * Creates an extension that calculates the deadline of the new ticket if it has a resource and no deadline.
     */
    @Override
    public CreateTicketExtension createIfApplicable( OperationChangedTicket ticket, ExtensionArguments arguments, MutableTicketData ticketFields )
    {
        // An extension is returned for every ticket; whether a deadline is computed is decided in
        // beforeCreate.
        return new DeadlineUpdateExtension();
    }

    @Override
    public void beforeWriteTicketData( OperationChangedTicket ticket, TicketSubOperations operations, MutableTicketData ticketData,
                                       boolean isPartOfAction )
    {
        MutableTicketData fields = ticket.getNewTicketData();
        // The method returns early when the new data already has a deadline key, when no priority
        // is being set, when server option 256 is off, or when the ticket is new. So a write that
        // changes only the resource keeps the old deadline.
        if( fields.containsKey( Tickets.FIELD_DEADLINE )
                || fields.get( Tickets.FIELD_PRIORITY_ID ) == null
                || !ServerOptions.isOptionSet( 256 )
                // if ticket is new, the deadline has already been calculated on creation
                || ticket.isNew() )
        {
            return;
        }
        GUID resourceId;
        // A resource in the new data wins; otherwise the old ticket's resource is used, so a
        // priority change on its own still recalculates against the current resource.
        if( fields.hasValue( Tickets.FIELD_RESOURCE_GUID ) )
        {
            resourceId = fields.get( Tickets.FIELD_RESOURCE_GUID );
        }
        else
        {
            resourceId = ticket.getOldTicket().get().getResourceID();
        }
        if( resourceId != null )
        {
            // Without a dispatching ReaStep there is no start date, so the deadline is left as it
            // is.
            if( ticket.getOldTicket().get().getDispatchingReaStepID() == null )
            {
                return;
            }
            long calculationStartDate = TicketManager.getReaderForSystem()
                    .getReaStep( ticket.getOldTicket().get().getDispatchingReaStepID() ).getStartDate();
            setDeadlineInMutableTicketData( fields, fields.get( Tickets.FIELD_PRIORITY_ID ), resourceId,
                                            new Date( calculationStartDate ) );
        }
    }

    private class DeadlineUpdateExtension implements CreateTicketExtension
    {

        @Override
        public void beforeCreate( OperationChangedTicket newTicket, OperationNewReaStep anfrageStep, TicketSubOperations operations )
        {
            MutableTicketData data = newTicket.getNewTicketData();
            if( !data.containsKey( Tickets.FIELD_DEADLINE ) && data.hasValue( Tickets.FIELD_RESOURCE_GUID ) )
            {
                Integer prio = data.get( Tickets.FIELD_PRIORITY_ID );
                setDeadlineInMutableTicketData( data, prio, data.get( Tickets.FIELD_RESOURCE_GUID ), new Date() );
            }
        }
    }

    private void setDeadlineInMutableTicketData( MutableTicketData data, Integer prio, GUID resourceId, Date fromStartTime )
    {
        Date deadline = ResourceTimelineManager.getInstance().calcTargetTime( HDUsersAndGroups.getResourceId( resourceId ), prio,
                                                                              fromStartTime );
        // A null target time is still put, so the deadline field is stored as null.
        data.put( Tickets.FIELD_DEADLINE, deadline != null ? deadline.getTime() : null );
    }

    @Override
    public int getExecutionPriority()
    {
        // Uses the CreateTicketExtensionFactory default execution priority for this class.
        return CreateTicketExtensionFactory.super.getExecutionPriority();
    }

}
