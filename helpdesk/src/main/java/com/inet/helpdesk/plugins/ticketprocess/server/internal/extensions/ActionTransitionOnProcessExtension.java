/*
 * Links ticket action execution to ticket processes. createIfApplicable picks one of three things
 * for each changed ticket: an Extension that moves the ticket along a chosen transition, the
 * closing extension when a process ticket is closed or deleted, or a plain condition check.
 * getTransitionToApplyWithOperation decides which follow-up transition of the current activity an
 * ordinary action triggers, matching by action id and, for resource-related actions, by the
 * resource the next activity assigns. checkActionPreconditions, additionalActionsForTicket and
 * checkForMandatoryFields use the same activity and transition data to refuse actions, offer
 * transition actions and report the required fields of the next activity.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.extensions;

import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ActivityTransitionAction;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ProcessTools;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessValueReference;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessTickets;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.ProcessOperations;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.NotActiveException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * This is used when a user executes actions for tickets that are part of a process.
 * Or when an other actions is executed for tickets that are part of an process.
 *
 */
public class ActionTransitionOnProcessExtension implements TicketActionExtensionFactory
{

  /**
   * Returns null, meaning no extension, when the ticket was a bundle slave before the change. The
   * checks run in order, so a matching transition wins over closing, and closing wins over a plain
   * condition check.
   */
  @Override
  public TicketActionExtension createIfApplicable( OperationChangedTicket ticket, ActionVO action, ExtensionArguments arguments, MutableReaStepData reaStepFields )
  {

    if( ticket.getOldTicket().isPresent() && ticket.getOldTicket().get().isSlaveInBundle() )
    {
      return null;
    }
    // The transition is looked up on the intermediate ticket built by createIntermediateTicketVO,
    // not on the old ticket.
    ActivityTransition activityTransition = getTransitionToApplyWithOperation( ticket.createIntermediateTicketVO(), action, arguments );
    if( activityTransition != null )
    {
      return new Extension( arguments, activityTransition );
    }
    TicketProcess tp = ProcessOperations.getProcessOfTicket( ticket );
    if( tp != null && Status.isClosedOrDeletedStatus( action.getStatusID() ) )
    {
      return new ActionBeendenOnProcessExtension();                                                   // handle the process
    }
    // A transition sub-operation is marked by EXT_ARG_TRANSITION_SUB_OPERATION being Boolean.TRUE;
    // a missing or FALSE value counts as not set, so conditions are checked.
    if( tp != null && !Boolean.TRUE.equals( arguments.get( TicketProcessManager.EXT_ARG_TRANSITION_SUB_OPERATION ) ) )
    {
      Integer mainId = ticket.getAttributeValue( TicketProcessManager.ATTRIBUTE_MAIN_TICKET );
      // A parallel ticket gets a condition check only while the system reader can still load its
      // main ticket; if getTicket returns null for mainId, no extension is created.
      if( mainId == null || TicketManager.getReaderForSystem().getTicket( mainId ) != null )
      {
        return new OnlyCheckConditionsExtension();
      }
    }
    return null;
  }

  /**
   * Returns the follow-up transition the action triggers, or null for bundle slaves. An
   * ActivityTransitionAction yields its own transition. Otherwise, and only when the ticket has an
   * activity and this is not a transition sub-operation, three searches run in order:
   * resource-action data, authorize with a ticket resource, then actions the activity does not
   * list as possible.
   */
  private ActivityTransition getTransitionToApplyWithOperation( TicketVO ticket, ActionVO action, ExtensionArguments arguments )
  {
    if( ticket.isSlaveInBundle() )
    {
      return null;
    }
    if( action instanceof ActivityTransitionAction )
    {
      return ((ActivityTransitionAction)action).getTransition();
    }

    Activity activityOfTicket = TicketProcessManager.getActivityOfTicket( ticket );
    if( activityOfTicket != null && !Boolean.TRUE.equals( arguments.get( TicketProcessManager.EXT_ARG_TRANSITION_SUB_OPERATION ) ) )
    {
      // Resource actions carry a target resource. The first transition with the same action id
      // whose next activity assigns an equal resource is chosen.
      ExtensionArguments.ResourceActionExtensionData resourceActionExtensionData = arguments.get( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA );
      if( resourceActionExtensionData != null )
      {
        GUID targetResource = resourceActionExtensionData.getTargetResID();
        for( ActivityTransition tra : activityOfTicket.getFollowUpActivities() )
        {
          ProcessValueReference<GUID, GUID> resourceValue = tra.getNextActivity().getIncomingTicketData().get( Tickets.FIELD_RESOURCE_GUID );
          if( tra.getActionid() == action.getId() && resourceValue != null )
          {
            try
            {
              // The next activity's resource is resolved through getValueFromProcessTicketData,
              // with a supplier of an old snapshot of the ticket. A NotActiveException just skips
              // this transition.
              GUID ressId = ProcessTools.getValueFromProcessTicketData( Tickets.FIELD_RESOURCE_GUID, tra.getNextActivity().getIncomingTicketData(), () -> ProcessTickets.createOldSnapshot( ticket ) );

              // Example: target resource A against a transition whose next activity assigns B is
              // skipped, and the next transition with the same action id is tried.
              if( !Objects.equals( targetResource, ressId ) )
              {
                continue;
              }
              return tra;
            }
            catch( NotActiveException e )
            {
              // ignore
            }
          }
        }
      }
      // For authorize, the resource already set on the ticket takes the place of resource-action
      // data as the target to match.
      if( action.getId() == Actions.AKTION_AUTORISIEREN && ticket.getValue( Tickets.FIELD_RESOURCE_GUID ) != null )
      {
        // also accept transitions whose next activity assigns the resource of the ticket
        GUID targetResource = ticket.getValue( Tickets.FIELD_RESOURCE_GUID );
        for( ActivityTransition tra : activityOfTicket.getFollowUpActivities() )
        {
          ProcessValueReference<GUID, GUID> resourceValue = tra.getNextActivity().getIncomingTicketData().get( Tickets.FIELD_RESOURCE_GUID );
          // ignore the auto transition when a resource should be assigned.
          if( tra.getActionid() == action.getId() && resourceValue != null && !tra.isAutoTransition() )
          {
            try
            {
              GUID ressId = ProcessTools.getValueFromProcessTicketData( Tickets.FIELD_RESOURCE_GUID, tra.getNextActivity().getIncomingTicketData(), () -> ProcessTickets.createOldSnapshot( ticket ) );
              if( !Objects.equals( targetResource, ressId ) )
              {
                continue;
              }
              return tra;
            }
            catch( NotActiveException e )
            {
              // ignore
            }
          }
        }
      }
      // Actions that the activity lists as possible, and authorize and manual escalation, are not
      // matched here. Any other action whose id matches a non-automatic transition triggers it
      // even though the activity does not offer it.
      if( !activityOfTicket.getPossibleActions().contains( action.getId() )
          && action.getId() != Actions.AKTION_AUTORISIEREN && action.getId() != Actions.AKTION_MANUELL_ESKALIEREN )
      {
        for( ActivityTransition tra : activityOfTicket.getFollowUpActivities() )
        {
          if( tra.getActionid() == action.getId() && !tra.isAutoTransition() )
          { // also execute transitions when the action is not activated
            ActionVO primaryAction = arguments.get( ExtensionArguments.EXTARG_PRIMARY_ACTION );
            // When a secondary action runs alongside a different primary action that itself
            // resolves to a transition, null is returned so only the primary action moves the
            // ticket. The recursive call uses the primary action under the same rules.
            if( primaryAction != null && !primaryAction.getUniqueID().equals( action.getUniqueID() )
                && getTransitionToApplyWithOperation( ticket, primaryAction, arguments ) != null )
            {
              return null; // the primary action is a transition, so use the primary action and not the secondary one
            }
            return tra;
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns an error message when the action is refused, and null or the default check's result
   * when it is allowed.
   */
  @Override
  public String checkActionPreconditions( TicketVO ticket, ActionVO action, TicketPermissionContext ticketPermissionInfo )
  {
    int actionId = action.getId();
    // The cases fall through without break. Change-active and apply get every check, move-to-next
    // skips the ITIL slave check, and finish gets only the permission, bundle-slave and
    // parallel-ticket checks.
    switch( actionId )
    {
      case TicketProcessManager.ACTION_CHANGE_ACTIVE_PROCESS :
      case TicketProcessManager.ACTION_APPLY_PROCESS :
        ItilLinkManager linkManager = ServerPluginManager.getInstance().getSingleInstance(ItilLinkManager.class);
        if (linkManager.getItilMasterOf(ticket.getID()) != null)
        {
          return TicketProcessManager.MSG.getMsg( "handling.error.ticketIsItilSlave" );
        }
      case TicketProcessManager.ACTION_PROCESS_MOVE_TO_NEXT_ACTIVITY :
        if( !Status.isOpenStatus( ticket.getStatusID() ) )
        {
          return TicketProcessManager.MSG.getMsg( "handling.error.ticketClosed" );
        }
      case TicketProcessManager.ACTION_FINISH_PROCESS :
        if( !ticketPermissionInfo.hasSupporterWriteAccessToTicket() )
        {
          return TicketProcessManager.MSG.getMsg( "handling.error.requiresSupporterPermission" );
        }
        if( ticket.isSlaveInBundle() )
        {
          return Tickets.MSG.getMsg( "actionchecker.ticketMustNotBeSlave" );
        }
        // Only applying, finishing or changing the active process are refused on parallel tickets;
        // moving to the next activity stays allowed there.
        if( (actionId == TicketProcessManager.ACTION_APPLY_PROCESS
          || actionId == TicketProcessManager.ACTION_FINISH_PROCESS
          || actionId == TicketProcessManager.ACTION_CHANGE_ACTIVE_PROCESS)
          && ticket.getAttribute( TicketProcessManager.ATTRIBUTE_MAIN_TICKET ) != null )
        {
          return TicketProcessManager.MSG.getMsg( "handling.error.cannotInvokeOnParallel" );
        }
        // Passing these checks does not end the method; the activity-based checks below still
        // apply.
        break;
      case TicketProcessManager.ACTION_CHANGE_ACTIVITY :
        // This action is always refused, with a fixed text instead of a message from MSG.
        return "Action cannot be invoked manually and field 'process activity' cannot be changed manually";
    }
    Activity activity = TicketProcessManager.getActivityOfTicket( ticket );
    if( activity != null )
    {
      // A transition action must lead to an activity of the ticket's own process and cannot run on
      // a bundle slave. An auto transition passes only when wrapped as
      // AutoExecutingAutoTransitionAction.
      if( action instanceof ActivityTransitionAction )
      {
        TicketProcess process = TicketProcessManager.getProcessOfTicket( ticket );
        if( process.getActivity( ((ActivityTransitionAction)action).getTransition().getNextActivity().getId() ) == null )
        {
          return TicketProcessManager.MSG.getMsg( "handling.error.wrongProcess" );
        }
        if( ticket.isSlaveInBundle() )
        {
          return Tickets.MSG.getMsg( "actionchecker.ticketMustNotBeSlave" );
        }

        ActivityTransitionAction tra = (ActivityTransitionAction)action;
        if( tra.getTransition().isAutoTransition() && !(tra instanceof ProcessOperations.AutoExecutingAutoTransitionAction) )
        {
          return TicketProcessManager.MSG.getMsg( "handling.error.cannotInvokeAutoTransitionManually" );
        }
        return null;
      }
      List<Integer> possibleActions = activity.getPossibleActions();
      // Actions outside the activity's possible actions are refused unless the current user is
      // privileged or the action is in ALWAYS_ALLOWED_ACTIONS; the message names the action and
      // the activity.
      if( !possibleActions.contains( actionId ) && !HDUsersAndGroups.isPrivilegedUser( UserManager.getInstance().getCurrentUserAccountID() ) )
      {
        if( TicketProcessManager.ALWAYS_ALLOWED_ACTIONS.contains( actionId ) )
        {
          return null;
        }
        return TicketProcessManager.MSG.getMsg( "handling.error.actionNotAllowedByActivity", action.getDisplayValue(), activity.getName() );
      }
      return null;
    }

    // Without an activity, process-only actions are refused, while applying a process is not in
    // this list and falls through to the interface default.
    if( actionId == TicketProcessManager.ACTION_FINISH_PROCESS || actionId == TicketProcessManager.ACTION_CHANGE_ACTIVE_PROCESS || actionId == TicketProcessManager.ACTION_PROCESS_MOVE_TO_NEXT_ACTIVITY || action instanceof ActivityTransitionAction )
    {
      return TicketProcessManager.MSG.getMsg( "handling.error.actionOnlyPossibleOnProcess", action.getDisplayValue() );
    }
    return TicketActionExtensionFactory.super.checkActionPreconditions( ticket, action, ticketPermissionInfo );
  }

  /**
   * Each non-automatic follow-up transition of the current activity is offered as an
   * ActivityTransitionAction wrapping the action with the transition's action id. Without an
   * activity the interface default is returned.
   */
  @Override
  public List<ActionVO> additionalActionsForTicket( TicketVO ticket )
  {
    Activity activity = TicketProcessManager.getActivityOfTicket( ticket );
    if( activity != null )
    {
      List<ActionVO> additionalActions = new ArrayList<>();
      for( ActivityTransition transition : activity.getFollowUpActivities() )
      {
        if( transition.isAutoTransition() )
        { // auto transitions must not be offered
          continue;
        }
        ActionVO underlying = ActionManager.getInstance().get( transition.getActionid() );
        // If the ticket has no process, no transition is added, so the returned list can be empty
        // even though the ticket has an activity.
        TicketProcess processOfTicket = TicketProcessManager.getProcessOfTicket( ticket );
        if( processOfTicket != null )
        {
          additionalActions.add( new ActivityTransitionAction( underlying, transition, processOfTicket ) );
        }
      }
      return additionalActions;
    }
    return TicketActionExtensionFactory.super.additionalActionsForTicket( ticket );
  }

  @Override
  public int getExecutionPriority()
  {
    return 40;
  }

  /**
   * Always returns an empty map. Missing fields are instead reported by passing each required
   * field of the next activity to checker, and only when a transition applies and the user has
   * dispatcher or resource access to the ticket.
   */
  @Nonnull
  @Override
  public Map<? extends TicketField<?>, ? extends String> checkForMandatoryFields( TicketVO ticket, ActionVO action, Consumer<TicketField<?>> checker, ExtensionArguments extensionArgs )
  {
    if( ticket == null )
    {
      return Collections.emptyMap();
    }
    ActivityTransition tra;
    // is the transition was explicit set, used this
    if( action instanceof ActivityTransitionAction )
    {
      tra = ((ActivityTransitionAction)action).getTransition();
    }
    else
    {
      tra = getTransitionToApplyWithOperation( ticket, action, extensionArgs );
    }
    if( tra != null )
    {
      TicketPermissionContext ticketPermissionInfo = TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticket );
      if( !ticketPermissionInfo.hasDispatcherAccessToTicket() && !ticketPermissionInfo.hasResourceAccessToTicket() )
      {
        return Collections.emptyMap();
      }
      Activity nextActivity = tra.getNextActivity();
      // Each required key is mapped through Tickets.getFieldByKey, and the checker receives
      // whatever that returns.
      nextActivity.getRequiredFieldKeys().stream().map( key -> Tickets.getFieldByKey( key ) ).forEach( f -> checker.accept( f ) );
    }
    return Collections.emptyMap();
  }

  /**
   * Applies one chosen transition during action execution. The escalation data it writes goes into
   * the same ExtensionArguments instance it was created with.
   */
  private class Extension implements TicketActionExtension
  {

    private ExtensionArguments arguments;

    private ActivityTransition transition;

    public Extension( ExtensionArguments arguments, ActivityTransition transition )
    {
      // A null argument fails here at construction rather than later, during execution.
      Objects.requireNonNull( arguments );
      Objects.requireNonNull( transition );
      this.arguments = arguments;
      this.transition = transition;
    }

    @Override
    public void extendTicketAction( ActionVO action, OperationChangedTicket ticket, OperationNewReaStep reaStep, TicketSubOperations operations )
    {
      Activity nextActivity = transition.getNextActivity();
      String actionLabel;
      // A transition action already carries its label. For other actions a label is generated from
      // the action, the transition and the start activity of the branch holding the next activity.
      // An empty label leaves the rea step's action label unset.
      if( action instanceof ActivityTransitionAction )
      {
        actionLabel = action.getDisplayValue();
      }
      else
      {
        TicketProcess processOfTicket = ProcessOperations.getProcessOfTicket( ticket );
        actionLabel = ActivityTransitionAction.generateLabelIfEmpty( action, transition, ProcessTools.startActivityOfBranchHoldingActivity( nextActivity.getId(), processOfTicket ) );
      }
      if( !StringFunctions.isEmpty( actionLabel ) )
      {
        reaStep.getFields().put( ReaStepVO.FIELD_ACTION_LABEL, actionLabel );
      }
      ProcessOperations.onNextActivity( ticket, reaStep, nextActivity, action );
      // For manual escalation to an activity that assigns a resource, the ticket's resource is
      // cleared when it equals the resolved one, and that resource is stored as escalation data in
      // arguments. A NotActiveException skips both steps.
      if( action.getId() == Actions.AKTION_MANUELL_ESKALIEREN )
      {
        ProcessValueReference<GUID, GUID> targetRess = nextActivity.getIncomingTicketData().get( Tickets.FIELD_RESOURCE_GUID );
        if( targetRess != null )
        {
          try
          {
            GUID resourceId = ProcessTools.getValueFromProcessTicketData( Tickets.FIELD_RESOURCE_GUID, nextActivity.getIncomingTicketData(), () -> new ProcessTickets( ticket, ProcessOperations.getProcessOfTicket( ticket ) ) );
            if( Objects.equals( ticket.getFieldValue( Tickets.FIELD_RESOURCE_GUID ), resourceId ) )
            {
              ticket.getNewTicketData().put( Tickets.FIELD_RESOURCE_GUID, null );
            }
            arguments.put( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA, ExtensionArguments.ResourceActionExtensionData.forEscalationOfActiveTicket( resourceId, true ) );
          }
          catch( NotActiveException e )
          {

          }
        }
      }
    }
  }

  /**
   * Used for process tickets when no transition applies and the action neither closes nor deletes
   * the ticket; it only re-evaluates the ticket's process conditions.
   */
  private class OnlyCheckConditionsExtension implements TicketActionExtension
  {

    @Override
    public void extendTicketAction( ActionVO action, OperationChangedTicket ticket, OperationNewReaStep reaStep, TicketSubOperations operations )
    {
      ProcessOperations.checkConditions( ticket );
    }
  }
}
