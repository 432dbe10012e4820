package com.inet.helpdesk.plugins.taskplanner.server.trigger.newticket;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholderUtils;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholders;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerDataListener;
import com.inet.helpdesk.plugins.taskplanner.server.TicketFilterChecker;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.thread.timer.DefaultTimerTask;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.stream.Collectors;

/**
 * Trigger implementation
 */
public class NewTicketTrigger implements Trigger, TicketEventListener
{
  private final String dispatchedFilterType;

  private TriggerAction triggerAction;

  /**
   * The IDs of the tickets which already triggered this trigger. A ticket does not trigger the same trigger twice.
   */
  public Set<Integer> ticketIdsWhichAlreadyTriggeredThisTrigger = Collections.synchronizedSet( new HashSet<>() );

  private final TicketFilterChecker filterChecker;

  private GUID taskID;

  public NewTicketTrigger( TriggerDefinition definition, GUID taskID )
  {
    filterChecker = new TicketFilterChecker( definition.getProperties() );
    // A missing property means no dispatch filtering. This is the same default the factory shows
    // in its select field.
    dispatchedFilterType = definition.getProperties()
                                              .getOrDefault( NewTicketTriggerFactory.DISPATCHED_FILTER,
                                                             NewTicketTriggerFactory.DISPATCHED_FILTER_ANY );
    this.taskID = taskID;
  }

  public void activate( GUID userAccountID, TriggerAction action )
  {
    this.triggerAction = action;
    registerListener();
    HDLogger.debug( "Activated ticket-created trigger in task " + taskID );
  }

  /**
   * Registers the listener which creates the timer for triggering this task
   */
  protected void registerListener()
  {
    HDTaskPlannerDataListener.addListener( this );
  }

  public void deactivate()
  {
    triggerAction = null;
    unregisterListener();
    HDLogger.debug( "Dectivated ticket-created trigger in task " + taskID );
  }

  /**
   * Unregisters the listener which creates the timer for triggering this task
   */
  protected void unregisterListener()
  {
    HDTaskPlannerDataListener.removeListener( this );
  }

  /**
   * Called when new tickets where created which found to be relevant from this trigger. This needs to be changed into
   * a list of variable sets and then trigger the actions.
   * 
   * @param unfilteredlist The list of new ticket ids
   */
  public void ticketsAdded( List<Integer> unfilteredlist )
  {
    HDLogger.debug( "ticket create trigger triggers (before filter) in " + taskID + " for tickets " + unfilteredlist );
    GUID useThisUserIdForAccessRightsAndProperties;

    TaskExecution taskExecution = TaskPlanner.getInstance().getTaskExecution( taskID );

    // Without a task execution or an owner, the calling thread's user supplies the access rights.
    // The timer thread later reuses that user, because it has no scope of its own.
    if( taskExecution == null || taskExecution.getOwnerId() == null )
    {
      useThisUserIdForAccessRightsAndProperties = UserManager.getInstance().getCurrentUserAccountID();
    }
    else
    {
      useThisUserIdForAccessRightsAndProperties = taskExecution.getOwnerId();
    }

    List<Integer> filteredList;
    // isInFilter reads the current user and the ticket, so filtering must run inside this scope.
    try (UserAccountScope scope = UserAccountScope.create( useThisUserIdForAccessRightsAndProperties ))
    {
      filteredList = unfilteredlist.stream()
                                   .filter( this::isInFilter )
                                   .collect( Collectors.toList() );
    }

    // keep the action of this moment, it is used even if the trigger gets deactivated before the timer runs
    final TriggerAction action = triggerAction;
    // Nothing is scheduled when the trigger was deactivated or no ticket passed the filter.
    if( action != null && filteredList.size() > 0 )
    {
      Timer triggerTimer = new Timer( "runTrigger" );

      final List<Integer> newTaskList = filteredList;
      final GUID currentUser = useThisUserIdForAccessRightsAndProperties;
      HDLogger.debug( "NewTicketTrigger: plan trigger for " + newTaskList.size() + " tickets." );
      triggerTimer.schedule( new DefaultTimerTask()
      {

        // Runs on the timer thread after getDelay() milliseconds. The already-triggered set and
        // the self-created check are applied again because another batch may have fired for the
        // same tickets during the delay.
        public void runImpl() throws Throwable
        {
          triggerTimer.cancel();
          // Filter out the tickets related to this task. The others are marked here, before their
          // actions run, so a ticket whose read fails or is denied is not retried by a later event.
          List<Integer> now = newTaskList.stream()
                                         .filter( i -> !HDTaskPlannerDataListener.getRegisteredInstance().wasTicketCreatedByThisTask( i, taskID ) &&
                                                       ticketIdsWhichAlreadyTriggeredThisTrigger.add( i ) )
                                         .collect( Collectors.toList() );

          try (UserAccountScope scope = UserAccountScope.create( currentUser ))
          {
            HDLogger.debug( "NewTicketTrigger: trigger now for tickets: " + now.toString() );
            if( now.size() > 0 )
            {
              for( Integer id : now )
              {
                try
                {
                  TicketVO ticket = TicketManager.getReader().getTicket( id );
                  // A ticket that no longer exists is skipped without running the action.
                  if( ticket != null )
                  {
                    Map<String, String> props = getPropsFor( ticket );
                    // trim the ticket id
                    String ticketIDProp = props.get( "Ticket ID" );
                    if( ticketIDProp != null )
                      props.put( "Ticket ID", ticketIDProp.trim() );
                    action.execute( props );
                  }
                }
                catch( AccessDeniedException e )
                {
                  // A ticket the task user may not read is skipped, and the remaining tickets of
                  // the batch still run.
                  continue;
                }
              }
            }
          }
        }

      }, new Date( System.currentTimeMillis() + getDelay() ) );
    }
  }

  /**
   * Fills the HD-specific placeholder value map with values from the ticket and from the initial action of the ticket
   * 
   * @param ticket The new ticket
   * @return the placeholder name to value map
   */
  protected Map<String, String> getPropsFor( TicketVO ticket )
  {
    Map<String, String> props = HDPlaceholderUtils.fillPlaceholderValuesFor( ticket );
    // action 4: the initial action of a ticket
    ActionVO action = ActionManager.getInstance().get( Actions.AKTION_ANFRAGEN );
    // The same initial step ID supplies both the step text and the step data.
    int initialReaStepID = ticket.getInitialReaStepID();
    ReaStepTextVO reaStepText = TicketManager.getReader().getReaStepText( initialReaStepID );
    ReaStepVO reaStepData = TicketManager.getReader().getReaStep( initialReaStepID );
    props.putAll( HDPlaceholders.fillActionPlaceholderValuesFor( action, reaStepData, reaStepText ) );
    return props;
  }

  /**
   * Get the delay for which to wait after the new tickets were found before triggering the actions.
   * 
   * @return the delay in milliseconds
   */
  protected long getDelay()
  {
    // 3000 ms, so the actions start about 3 seconds after the creating event.
    return 3000;
  }

  private boolean isInFilter( Integer ticketId )
  {
    // Self-created tickets do not trigger anything.
    if( HDTaskPlannerDataListener.getRegisteredInstance().wasTicketCreatedByThisTask( ticketId, taskID ) )
      return false;

    // This relies on the scope opened in ticketsAdded. Outside a scope no user may be set, and
    // then the ticket is dropped.
    UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
    if( currentUser == null )
    {
      HDLogger.warn( "TriggerTicketDataChangeListener: no current user - no ticket list" );
      return false;
    }

    // Don't check the ticket twice
    if( ticketIdsWhichAlreadyTriggeredThisTrigger.contains( ticketId ) )
    {
      return false;
    }

    try
    {
      TicketVO ticket = TicketManager.getReader().getTicket( ticketId );
      // check if trigger properties fit to ticket
      return filterChecker.check( getServerValuesConnector(), ticket, currentUser );
    }
    catch( AccessDeniedException e )
    {
      return false;
    }
  }

  /**
   * get the server values connector instance
   * @return the serverValuesconnector of the server
   */
  protected ServerValuesConnector getServerValuesConnector()
  {
    return ServerPluginManager.getInstance().getSingleInstance( ServerValuesConnector.class );
  }

  /**
   * Handle ticket event
   */
  @Override
  public void handleEvent( TicketEvent event )
  {
    // While deactivated, every event is ignored, including deletions, so deleted IDs stay in the
    // already-triggered set.
    if( triggerAction == null )
    {
      HDLogger.debug( "ticket create trigger has no action: " + taskID );
      return;
    }

    List<ChangedTicketVO> changedTickets = event.getChangedTickets();
    // Collecting into a set drops duplicate ticket IDs within one event.
    Set<Integer> ticketsAdded = changedTickets.stream().filter( ticket ->
    {
      //only look at tickets freshly arriving into the system
      boolean isNewTicket = ticket.getOldTicket() == null && ticket.getNewTicket() != null;
      if( !isNewTicket )
      {
        // if the ticket was deleted, remove it from the list of already triggered tickets so the list does not grow
        boolean wasTicketDeleted = ticket.getOldTicket() != null && ticket.getNewTicket() == null;
        if( wasTicketDeleted )
        {
          ticketIdsWhichAlreadyTriggeredThisTrigger.remove( ticket.getOldTicket().getID() );
        }
        return false;
      }

      if( NewTicketTriggerFactory.DISPATCHED_FILTER_ANY.equals( dispatchedFilterType ) )
      {
        return true;
      }

      // A ticket with a dispatching step counts as dispatched, and one without counts as an
      // inquiry. A filter value other than the three known ones matches neither.
      Integer dispatchingReaId = ticket.getNewTicket().getDispatchingReaStepID();

      if( dispatchingReaId != null )
      {
        return NewTicketTriggerFactory.DISPATCHED_FILTER_ONLY_DISPATCHED.equals( dispatchedFilterType );
      }
      else
      {
        return NewTicketTriggerFactory.DISPATCHED_FILTER_ONLY_INQUIRIES.equals( dispatchedFilterType );
      }
    } ).map( t -> t.getTicketID() ).collect( Collectors.toSet() );

    if( ticketsAdded.size() > 0 )
    {
      // Order is not defined, because the IDs come from a set.
      ticketsAdded( new ArrayList<>( ticketsAdded ) );
    }
  }
}
