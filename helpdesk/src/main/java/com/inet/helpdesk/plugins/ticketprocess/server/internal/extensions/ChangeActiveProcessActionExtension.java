/*
 * Switches the process running on a ticket to a new active variant of the same process definition.
 * The factory creates an Extension only for the change-active-process action, and that action must
 * carry the process to apply. The Extension first checks four things: the definition ids match,
 * the active process actually changes, the new process fits the ticket's current state, and the
 * additional settings are valid. It then stages the new process attributes on the ticket and its
 * child tickets, fills the reastep, re-checks conditions and restarts parallel ticket timers after
 * the write. checkActionPreconditions rejects the action early for tickets without a process or
 * whose process cannot be changed while active.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ProcessTools;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActiveProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessTickets;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.ParallelTicketTimer;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.ProcessOperations;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.validation.ProcessAnalyser;
import com.inet.id.GUID;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for extension the action of changing the active process.
 */
public class ChangeActiveProcessActionExtension implements TicketActionExtensionFactory
{

  @Override
  public TicketActionExtension createIfApplicable( @Nonnull OperationChangedTicket ticket,
                                                   @Nonnull ActionVO action,
                                                   @Nonnull ExtensionArguments arguments,
                                                   @Nonnull MutableReaStepData reaStepFields )
  {
    // Any other action yields null so this factory does not take part; for this action a missing
    // process argument is an error rather than a silent no-op.
    if( action.getId() == TicketProcessManager.ACTION_CHANGE_ACTIVE_PROCESS )
    {
      ActiveProcess ticketProcess = arguments.get( TicketProcessManager.EXT_ARG_PROCESS_TO_START );
      if( ticketProcess != null )
      {
        // The modified flag may be absent from the arguments; it is kept as is and only
        // interpreted when the attributes are written.
        Boolean modified = arguments.get( TicketProcessManager.EXT_ARG_PROCESS_TO_START_MODIFIED );
        return new Extension( ticketProcess, modified );
      }
      throw new IllegalArgumentException(
          TicketProcessManager.MSG.getMsg( "validation.applyProcess.noProcessGiven" ) );
    }
    return null;
  }

  /**
   * Holds the values taken from the extension arguments when the factory ran, for use in
   * extendTicketAction.
   */
  private class Extension implements TicketActionExtension
  {
    private ActiveProcess toStart;


    /**
     * Null when the caller did not state whether the process was modified.
     */
    @Nullable
    private Boolean modified;


    /**
     *
     * @param process
     *          process to attach to the ticket
     * @param modified
     *          true, iff the process has been manually modified to differ from its original active
     *          process on the server
     */
    public Extension( ActiveProcess process, Boolean modified )
    {
      this.toStart = process;
      this.modified = modified;
    }

    @Override
    public void extendTicketAction( ActionVO action,
                                    OperationChangedTicket ticket,
                                    OperationNewReaStep reaStep,
                                    TicketSubOperations operations )

    {
      TicketProcess processOfTicket = ProcessOperations.getProcessOfTicket( ticket );
      TicketProcess processToStart = toStart.getProcessDefinition();
      // Bundles the ticket with its current process for the validators below.
      ProcessTickets tickets = new ProcessTickets( ticket, processOfTicket );
      // Only a variant of the same definition may be applied: a ticket running process A with
      // toStart built from process B is rejected.
      if( !Objects.equals( processOfTicket.getId(), processToStart.getId() ) )
      {
        throw new IllegalArgumentException( TicketProcessManager.MSG.getMsg( //
                                                                             "validation.updateNotPossibleWithOtherProcess",
                                                                             processOfTicket.getName(),
                                                                             ticket.getTicketId() ) );
      }
      // The intermediate ticket view includes the pending changes of this operation; if its active
      // process already equals toStart, the action would change nothing and is rejected.
      if( TicketProcessManager.getActiveProcessOfTicket( ticket.createIntermediateTicketVO() ).equals( toStart ) )
      {
        throw new IllegalArgumentException(
            TicketProcessManager.MSG.getMsg( "validation.updateDoesNotChangeProcess" ) );
      }
      try
      {
        // Checks only whether the new process fits the ticket's current state; a failure is
        // rethrown with a ticket-specific message that embeds the original one and keeps it as
        // cause.
        ProcessAnalyser.validateForTicketInStateOnly( processToStart, tickets );
      }
      catch( IllegalArgumentException ex )
      {
        throw new IllegalArgumentException( TicketProcessManager.MSG.getMsg( "validation.updateNotPossibleInTicket",
                                                                             ex.getMessage() ),
                                            ex );
      }
      // Runs after the state check, so state errors are reported before settings errors.
      toStart.validateAdditionalSettings( tickets ); // throws IAE if invalid

      // Set the new process and re-calculate the visited activities up to the current activity.
      ticket.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_PROCESS, processToStart );
      // Stores the inverse of modified: modified=false stores true, modified=true stores false,
      // and a null flag stores false.
      ticket.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_ORIGINAL_PROCESS,
                                           modified == null ? Boolean.FALSE : !modified );
      ticket.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_ACTIVE_SETTINGS, toStart.getSettings() );
      // The path is rebuilt from the new process's start up to the ticket's unchanged current
      // activity, since the route through the new process can differ from the old one.
      List<GUID> visitedActivities = ProcessTools.findPathToCurrentActivity( processToStart.getStart(),
                                                                             ticket.getAttributeValue( TicketProcessManager.ATTRIBUTE_ACTIVITY ) );

      ticket.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_VISITED_ACTIVITIES, visitedActivities );

      // Update child tickets
      for( Map.Entry<GUID, Integer> entry : ticket.getAttributeValue( TicketProcessManager.ATTRIBUTE_CHILD_TICKETS )
                                                  .entrySet() )
      {
        // Each entry's value is a ticket id; the child is opened for change through the parent
        // model of this operation.
        OperationChangedTicket subTicket = ticket.getParentModel().changeExistingTicket( entry.getValue() );
        GUID subActivity = subTicket.getAttributeValue( TicketProcessManager.ATTRIBUTE_ACTIVITY );
        // A child's path starts at the start of the activity in the new process that holds the
        // parallel ticket for the child's activity, not at the process start.
        List<GUID> pathToCurrentActivity = ProcessTools.findPathToCurrentActivity( ProcessTools.parallelTicketHoldingActivity( subActivity, processToStart ).getStart(),
                                                                                   subActivity );
        subTicket.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_VISITED_ACTIVITIES,
                                                pathToCurrentActivity );
        // Children receive the new process and path but not the active settings or the
        // original-process flag.
        subTicket.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_PROCESS, processToStart );

      }
      // Create a reastep with regular values
      reaStep.getFields().put( ReaStepVO.FIELD_DESC,
                               StartProcessActionExtension.maxlen( processToStart.getName(), 255 ) );
      // Grouping data is built from the ticket and this reastep and merged into the reastep
      // fields.
      reaStep.getFields().putAll( ProcessOperations.createGroupingData( ticket, reaStep ) );

      // Runs after all new attributes have been staged on the ticket.
      ProcessOperations.checkConditions( ticket );
      // Deferred until after the write; the ticket is read back from the reader so the timers are
      // started from the stored state.
      ticket.getAfterWriteOperations().add( () -> ParallelTicketTimer.getInstance()
                                                                     .startTimersFor(
                                                                                      TicketManager.getReader()
                                                                                                   .getTicket( ticket.getTicketId() ) ) );
    }
  }

  /**
   * Returns null when the action may proceed and an error message otherwise; actions other than
   * change-active-process always pass.
   */
  @Override
  public String checkActionPreconditions( TicketVO ticket, ActionVO action, TicketPermissionContext ticketPermissionInfo )
  {
    if( action.getId() == TicketProcessManager.ACTION_CHANGE_ACTIVE_PROCESS )
    {
      TicketProcess processOfTicket = TicketProcessManager.getProcessOfTicket( ticket );
      if( processOfTicket == null )
      {
        // This message is a fixed string, unlike the localized message below.
        return "Tried to change process in a ticket without process: " + ticket.getID();
      }
      if( !processOfTicket.canBeChangedWhenActive() )
      {
        return TicketProcessManager.MSG.getMsg( "validation.applyProcess.processCannotBeEdited" );
      }
    }
    return null;
  }

}
