/*
 * Assigns a process to a ticket while its data is written or the ticket is created; creation is
 * routed through the same update logic. When the new data carries a process id, the process is
 * loaded from ProcessManager and must exist and not be deleted. The ticket's task field is then
 * set to the process's start task, and the ticket is moved to that task's resource. Existing
 * tickets that already have a dispatching step also get the process start date. When the process
 * id is present but null, the task and start date are reset instead; the class holds no state, so
 * one instance serves every ticket.
 */
package com.inet.helpdesk.plugins.process.server.extensions;

import static com.inet.helpdesk.core.ticketmanager.model.Tickets.FIELD_RESOURCE_GUID;
import static com.inet.helpdesk.plugins.process.server.ProcessServerPlugin.ATTRIBUTE_PROCESS_START_DATE;
import static com.inet.helpdesk.plugins.process.server.ProcessServerPlugin.FIELD_PROCESS_ID;
import static com.inet.helpdesk.plugins.process.server.ProcessServerPlugin.FIELD_PROCESS_TASK;
import static com.inet.helpdesk.plugins.process.server.ProcessServerPlugin.MSG;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtension;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.extension.UpdateTicketDataExtension;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.plugins.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.process.model.ResourceVO;
import com.inet.helpdesk.plugins.process.model.TaskVO;
import com.inet.helpdesk.plugins.process.server.manager.ProcessManager;
import com.inet.helpdesk.plugins.process.server.model.ProcessVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import java.util.Optional;

/**
 * Verwaltet die hinzufuegung des Prozesses und des Task zum Ticket
 */
public class ProcessUpdateTicketDataExtension implements UpdateTicketDataExtension, CreateTicketExtension, CreateTicketExtensionFactory
{

    @Override
    public void beforeCreate( OperationChangedTicket newTicket, OperationNewReaStep anfrageStep,
                              TicketSubOperations operations )
    {
        // beforeWriteTicketData reads only the ticket's own new data and attributes, so the fresh
        // empty map and the true flag passed here do not change what it does.
        beforeWriteTicketData( newTicket, operations, new MutableTicketData(), true );
    }

    @Override
    public void beforeWriteTicketData( OperationChangedTicket ticket, TicketSubOperations operations,
                                       MutableTicketData ticketData, boolean reaStep )
    {
        // fields holds the values changed in this operation, so a key that is present means the
        // field is being written now, and a null value means it is being cleared.
        MutableTicketData fields = ticket.getNewTicketData();
        MutableTicketAttributes attributes = ticket.getNewTicketAttributes();
        Integer processId = (Integer) fields.get( FIELD_PROCESS_ID );
        if( processId != null )
        {

            ProcessVO processVO = ProcessManager.getInstance().get(processId);
            // An unknown or deleted process aborts the whole write with a localized error, so no
            // task or resource is taken from it.
            if( processVO == null || processVO.isDeleted() )
            {
                throw new IllegalArgumentException( MSG.getMsg( "error.processDeleted" ) );
            }

            ProcessDataVO processDataVO = ProcessDataVO.of( processVO.getData() );
            // The first task flagged as start wins; its name becomes the ticket's process task and
            // its resource becomes the ticket's target resource below.
            Optional<TaskVO> startTask = processDataVO.getTasks().stream().filter( TaskVO::isStart ).findFirst();
            fields.put( FIELD_PROCESS_TASK, startTask.get().getName() );

            changeResourceIfRequired( ticket, startTask.get().getResource(), operations );

            // the start date is only set for existing tickets that already have a dispatching step
            Optional<TicketVO> oldTicket = ticket.getOldTicket();
            // A new ticket has no old ticket and so never gets a start date here; an existing
            // ticket gets one only if its old version carries the dispatching step attribute.
            boolean updateOfAuthorizedTicket = oldTicket.isPresent() && oldTicket.get().getAttribute( Tickets.ATTRIBUTE_DISPATCHING_REA_STEP_ID ) != null;
            if( updateOfAuthorizedTicket )
            {
                attributes.put( ATTRIBUTE_PROCESS_START_DATE, System.currentTimeMillis() );
            }

        }
        else if( fields.containsKey( FIELD_PROCESS_ID ) ) // reset fields if process get removed
        {
            // A new ticket has no previous process, so its task field is left alone; for an
            // existing ticket the task is cleared only if a process was assigned before.
            Integer previousProcess = ticket.isNew() ? null : (Integer) ticket.getOldTicket().get().getValue( FIELD_PROCESS_ID );
            if( previousProcess != null )
            {
                fields.put( FIELD_PROCESS_TASK, null );
            }
            // The start date is cleared on every removal, whether or not a process was assigned
            // before.
            attributes.put( ATTRIBUTE_PROCESS_START_DATE, null );

        }
        else if( fields.containsKey( FIELD_PROCESS_TASK ) )
        {
            // manual changes of the process task are left untouched
        }

    }

    /**
     * This method sets the resource of a given ticket to the defined value of the given ResourceVO if it differs from the current one.
     *
     * @param ticket     the ticket to set the resource info
     * @param resource   the defined resource value to use for updating the ticket resource - if the value is null no changes will made.
     * @param operations the operations of the ticketmanager
     */
    public static void changeResourceIfRequired( OperationChangedTicket ticket, ResourceVO resource,
                                                 TicketSubOperations operations )
    {
        // The ticket's current resource is compared by the resource id that HDUsersAndGroups
        // resolves from the GUID; a ticket without a resource always counts as different.
        GUID currentResourceGUID = (GUID) ticket.getFieldValue( FIELD_RESOURCE_GUID );
        if( resource != null && ( currentResourceGUID == null || HDUsersAndGroups.getResourceId( currentResourceGUID ) != resource.getId() ) )
        {
            UserGroupInfo targetResourceID = HDUsersAndGroups.getResource( resource.getId() );
            // New tickets and tickets whose old version is an inquiry get the resource GUID
            // written straight into the new data; any other ticket changes resource through an
            // action instead.
            if( ticket.isNew() || ticket.getOldTicket().get().isInquiry() )
            {
                ticket.getNewTicketData().put( FIELD_RESOURCE_GUID, targetResourceID.getID() );
            }
            else
            {
                long lastChanged = System.currentTimeMillis();
                MutableReaStepData reaStepData = new MutableReaStepData();
                // The rea step created by the action records the current time as its processing
                // time.
                reaStepData.put( ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of( lastChanged ) );

                ActionVO actionVO = ActionManager.getInstance().get( 8 );

                ExtensionArguments args = ExtensionArguments.create();
                // The escalation data names the target resource GUID, and applyAction uses it to
                // carry out the change with an empty step text.
                args.put( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA,
                          ExtensionArguments.ResourceActionExtensionData.forEscalationOfActiveTicket( targetResourceID.getID(), true ) );
                operations.applyAction( ticket, reaStepData, ReaStepTextVO.empty(),
                                        actionVO, args );
            }
        }
    }

    private static String oldProcessTaskOrEmptyString( OperationChangedTicket ticket )
    {
        // Returns the old ticket's process task, or "" for a new ticket or when no task was
        // stored.
        String processTask = ticket.isNew() ? null : (String) ticket.getOldTicket().get().getValue( FIELD_PROCESS_TASK );
        return processTask == null ? "" : processTask;
    }

    private static String oldProcessOrEmptyString( OperationChangedTicket ticket )
    {
        // Returns "" for a new ticket, for an old ticket without a process, or when ProcessManager
        // no longer knows the stored id; otherwise the process's display value.
        if( ticket.isNew() )
        {
            return "";
        }

        Integer process = (Integer) ticket.getOldTicket().get().getValue( FIELD_PROCESS_ID );
        if( process == null )
        {
            return "";
        }

        ProcessVO processVO = ProcessManager.getInstance().get( process );
        if( processVO == null )
        {
            return "";
        }

        return processVO.getDisplayValue();
    }

    @Override
    public CreateTicketExtension createIfApplicable( OperationChangedTicket ticket, ExtensionArguments arguments,
                                                     MutableTicketData ticketFields )
    {
        // Returns this same instance for every ticket, whatever the arguments are.
        return this;
    }

    @Override
    public int getExecutionPriority()
    {
        // Takes the priority from UpdateTicketDataExtension's default, so ordering matches the
        // other update extensions.
        return UpdateTicketDataExtension.super.getExecutionPriority();
    }

}
