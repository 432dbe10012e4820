/*
 * Handles actions that move a ticket to another resource, split into an escalation path and an
 * authorization path. createIfApplicable picks a path from the action ID and status and validates
 * the ResourceActionExtensionData argument against the intermediate ticket. It then returns the
 * matching extension. That extension sets the resource field and writes a resource change text
 * into the new ReaStep. Depending on the path, it also sets a deadline, escalates slave tickets or
 * marks the ticket as auto-escalated. transformActionRequest separately rewrites actions that
 * carry resource data but must not change the ticket status.
 */
package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments.ResourceActionExtensionData;
import com.inet.helpdesk.core.ticketmanager.extension.ExtensionUtils;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.operation.TicketOperationModel;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import srv.controller.ticket.timeline.ResourceTimelineManager;

/**
 * This extension is for either setting the resource {@link Tickets#FIELD_RESOURCE_GUID} of a ticket on authorization.<br/>
 * Or escalate the ticket to the given resource, together with the given slave tickets.
 */
public class EscalateOrAuthorizeTicketActionExtensionFactory implements TicketActionExtensionFactory
{

    @Override
    public TicketActionExtension createIfApplicable( OperationChangedTicket ticket, ActionVO action, ExtensionArguments arguments,
                                                     MutableReaStepData reaStepData )
    {
        ExtensionArguments.ResourceActionExtensionData extData = arguments.get( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA );
        int actionID = action.getId();
        // Action IDs 8 and 6, or any action with status ID 101, take the escalation path. This
        // test comes first, so an action with ID 5 and status 101 escalates rather than
        // authorizes.
        if( actionID == 8 || actionID == 6 || action.getStatusID() == 101 )
        {
            // Validation throws before an extension exists, so a missing, unknown or unchanged
            // target resource stops the action here.
            validateEscalation( extData, ticket.createIntermediateTicketVO() );
            return new EscalateTicketActionExtension( extData );
        }
        if( actionID == 5 )
        {
            validateAuthorization( extData, ticket.createIntermediateTicketVO() );
            return new AuthorizeTicketActionExtension( extData );
        }
        // Null for every other action means no extension is applied.
        return null;
    }

    /**
     * Escalation always needs extension data naming an existing group that differs from the
     * ticket's current resource.
     */
    private void validateEscalation( ResourceActionExtensionData extData, TicketVO ticket )
    {
        if( extData == null )
        {
            throw new IllegalArgumentException( Tickets.MSG.getMsg( "error.noResourceSpecified" ) );
        }
        GUID targetResID = extData.getTargetResID();
        UserGroupInfo targetResource = UserGroupManager.getInstance().getGroup( targetResID );
        if( targetResource == null )
        {
            throw new IllegalStateException( Tickets.MSG.getMsg( "error.resourceNotExists", targetResID ) );
        }
        // Example: a ticket already on resource R, escalated to R, fails with the
        // already-specified message.
        if( targetResID.equals( ticket.getResourceID() ) )
        {
            throw new IllegalArgumentException( Tickets.MSG.getMsg( "error.resourceAlreadySpecified", targetResource.getDisplayName() ) );
        }
    }

    private void validateAuthorization( ResourceActionExtensionData extData, TicketVO ticket )
    {
        // Authorization needs a target only when the ticket has no resource yet. If it has one,
        // extData may be null, and the existing resource is kept.
        if( ticket.getResourceID() == null )
        {
            if( extData == null )
            {
                throw new IllegalArgumentException( Tickets.MSG.getMsg( "error.noResourceSpecified" ) );
            }
            GUID targetResID = extData.getTargetResID();
            UserGroupInfo targetResource = UserGroupManager.getInstance().getGroup( targetResID );
            if( targetResource == null )
            {
                throw new IllegalStateException( Tickets.MSG.getMsg( "error.resourceNotExists", targetResID ) );
            }
        }
    }

    /**
     * Change the status of the action to -100 and remove the special bits 0xc0 if the ticket status should not be changed.
     *
     * @see com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory#transformActionRequest(com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket,
     *      com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO, com.inet.helpdesk.core.ticketmanager.ExtensionArguments)
     */
    @Override
    public ActionTransformation transformActionRequest( OperationChangedTicket ticket, ActionVO action, ExtensionArguments arguments )
    {
        ExtensionArguments.ResourceActionExtensionData extData = arguments.get( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA );
        // only convert if there is a ResourceActionExtensionData
        if( extData != null )
        {
            if( extData.shouldChangeTicketStatus() )
            {
                // do not convert because the ticket status should be changed.
                return null;
            }
            // Example: a special value of 0xC5 becomes 0x05 and 0x41 becomes 0x01; all other bits
            // stay.
            int special = action.getSpecial();
            // remove the special bits 0xc0
            special &= ~0xc0;
            // The copied action carries status -100 and the reduced flags, and the original
            // arguments are passed on unchanged.
            return ActionTransformation.of( action.copyActionWithChangedStatusAndSpecialFlag( -100, special ), arguments );
        }
        // nothing to do because there is no extension data
        return null;
    }

    /**
     * 43
     *
     * @see com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory#getExecutionPriority()
     */
    @Override
    public int getExecutionPriority()
    {
        // A fixed value replaces the interface default.
        return 43;
    }

    /**
     * Sets or keeps the ticket's resource on authorization, adds a deadline when none is present,
     * and writes the resource change text into the ReaStep description.
     */
    public static class AuthorizeTicketActionExtension implements TicketActionExtension
    {
        @Nullable
        private final ResourceActionExtensionData args;

        public AuthorizeTicketActionExtension( ResourceActionExtensionData args )
        {
            this.args = args;
        }

        @Override
        public void extendTicketAction( ActionVO action, OperationChangedTicket ticket, OperationNewReaStep reaStep,
                                        TicketSubOperations operations )
        {
            GUID resourceOfTicketWillBe;
            // The target is checked again here because validateAuthorization skips this check when
            // the ticket already has a resource.
            if( args != null )
            {
                GUID targetResID = args.getTargetResID();
                resourceOfTicketWillBe = targetResID;
                UserGroupInfo targetResource = UserGroupManager.getInstance().getGroup( targetResID );
                if( targetResource == null )
                {
                    throw new IllegalStateException( String.format( "Resource with ID \"%s\" does not exist.", targetResID ) );
                }
                ticket.getNewTicketData().put( Tickets.FIELD_RESOURCE_GUID, targetResID );
            }
            else
            {
                // Without extension data the resource field is not changed; the current value is
                // used only for the deadline and the text.
                resourceOfTicketWillBe = ticket.getFieldValue( Tickets.FIELD_RESOURCE_GUID );
            }
            // A deadline already on the ticket is never replaced.
            if( ticket.getFieldValue( Tickets.FIELD_DEADLINE ) == null )
            {
                // if there is no deadline set by the user, try to set one
                setDeadlineIfPossible( resourceOfTicketWillBe, ticket );
            }
            // The previous resource is null when there is no old ticket.
            GUID oldResource = ticket.getOldTicket().map( oldTicket -> {
                return (GUID)oldTicket.getValue( Tickets.FIELD_RESOURCE_GUID );
            } ).orElse( null );
            String description = ExtensionUtils.buildResourceChangeText( oldResource, resourceOfTicketWillBe );
            reaStep.getFields().put( ReaStepVO.FIELD_DESC, description );
        }

        /**
         * Unlike DeadlineUpdateExtensionFactory, the deadline here comes from calcDeadline with
         * only the resource and the priority, with no explicit start date. A null result leaves
         * the deadline unset.
         */
        private void setDeadlineIfPossible( GUID resourceId, OperationChangedTicket ticket )
        {
            Integer priorityId = ticket.getFieldValue( Tickets.FIELD_PRIORITY_ID );
            Date deadline = ResourceTimelineManager.getInstance().calcDeadline( HDUsersAndGroups.getResourceId( resourceId ), priorityId );
            if( deadline != null )
            {
                ticket.getNewTicketData().put( Tickets.FIELD_DEADLINE, deadline.getTime() );
            }
        }

    }

    /**
     * Moves the ticket, and any requested slave tickets, to the target resource and records the
     * change in the ReaStep description.
     */
    public static class EscalateTicketActionExtension implements TicketActionExtension
    {
        @Nullable
        private final ResourceActionExtensionData extensionData;

        public EscalateTicketActionExtension( ResourceActionExtensionData extData )
        {
            this.extensionData = extData;
        }

        @Override
        public void extendTicketAction( ActionVO action, OperationChangedTicket ticket, OperationNewReaStep reaStep,
                                        TicketSubOperations operations )
        {
            // When the extension is built by createIfApplicable, validateEscalation has already
            // rejected null data. The group lookup is repeated here before any field is changed.
            GUID targetResID = extensionData.getTargetResID();
            UserGroupInfo targetResource = UserGroupManager.getInstance().getGroup( targetResID );
            if( targetResource == null )
            {
                throw new IllegalStateException( String.format( "Resource with ID \"%s\" does not exist.", targetResID ) );
            }
            GUID oldResID = ticket.getFieldValue( Tickets.FIELD_RESOURCE_GUID );
            String description;
            // Example: with no previous resource the description is just the target's display
            // name; otherwise it is the change text from the old to the new resource.
            if( oldResID == null )
            {
                description = targetResource.getDisplayName();
            }
            else
            {
                description = ExtensionUtils.buildResourceChangeText( oldResID, targetResource.getID() );
            }
            ticket.getNewTicketData().put( Tickets.FIELD_RESOURCE_GUID, targetResID );
            reaStep.getFields().put( ReaStepVO.FIELD_DESC, description );
            // Slave tickets are changed in the same parent operation model as this ticket.
            escalateSlaveTicketsIfRequested( ticket.getParentModel(), targetResource );
            // Only this action ID sets the auto-escalated attribute; the other escalating actions
            // leave it alone.
            if( action.getId() == Actions.AKTION_ESKALIEREN )
            {
                ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_AUTOESCALATED, true );
            }
        }

        private void escalateSlaveTicketsIfRequested( TicketOperationModel model, UserGroupInfo targetResource )
        {
            // One timestamp taken before the loop is shared by every slave ticket, so all get the
            // same last-changed value.
            long lastChanged = System.currentTimeMillis();
            List<Integer> slaveTicketIDs = extensionData.getSlaveTicketIDs();
            for( int slaveID : slaveTicketIDs )
            {
                // Each slave ID is opened as a changed ticket in the model and passed to
                // ExtensionUtils.escalateTicketSilently with the shared target and time.
                OperationChangedTicket slave = model.changeExistingTicket( slaveID );
                ExtensionUtils.escalateTicketSilently( slave, targetResource, lastChanged );
            }
        }

    }

}
