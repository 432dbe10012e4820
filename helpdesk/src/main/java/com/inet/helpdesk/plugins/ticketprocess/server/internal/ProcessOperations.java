package com.inet.helpdesk.plugins.ticketprocess.server.internal;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.DefaultValuesManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.operation.TicketOperationModel;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ActivityTransitionAction;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ProcessTools;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ParallelTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessRef;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessCondition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessTickets;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.TicketProcessPlugin;
import com.inet.helpdesk.shared.model.Status;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The process engine: moves tickets into activities, runs the automatic transitions whose conditions are
 * met, starts and closes the parallel tickets of a process. All work happens inside the running ticket
 * operation.
 */
public class ProcessOperations
{

  /** Upper bound of condition rounds in one check, so that auto transitions that feed each other end. */
  private static final int MAX_ROUNDS = 100;

  /** Set while a check runs on this thread; nested checks only ask the running one for another round. */
  private static final ThreadLocal<boolean[]> RUNNING_CHECK = new ThreadLocal<>();

  private ProcessOperations()
  {
  }

  /**
   * An action for an automatic transition. Only such an action may carry an auto transition.
   */
  public static class AutoExecutingAutoTransitionAction extends ActivityTransitionAction
  {
    private final TicketProcess autoProcess;

    /**
     * @param underlyingAction the action of the transition
     * @param transition the auto transition
     * @param process the process the transition belongs to
     */
    public AutoExecutingAutoTransitionAction( @Nonnull ActionVO underlyingAction, @Nonnull ActivityTransition transition,
                                              @Nonnull TicketProcess process )
    {
      super( underlyingAction, transition, process );
      this.autoProcess = process;
    }

    @Override
    public ActionVO copyActionWithChangedStatusAndSpecialFlag( int newStatusID, int special )
    {
      return new AutoExecutingAutoTransitionAction( basicCopyActionWithChangedStatusAndSpecialFlag( newStatusID, special ),
                                                    getTransition(), autoProcess );
    }
  }

  /**
   * Returns the process of the ticket as it stands in the operation. A slave of a bundle has the process of
   * its master.
   * @param ticket the changed ticket
   * @return the process or null
   */
  public static @Nullable TicketProcess getProcessOfTicket( OperationChangedTicket ticket )
  {
    Integer bundleId = ticket.getAttributeValue( Tickets.ATTRIBUTE_BUNDLE_ID );
    if( bundleId != null && bundleId.intValue() != ticket.getTicketId() )
    {
      return TicketProcessManager.getProcessOfTicket( ticket.createIntermediateTicketVO() );
    }
    return ticket.getAttributeValue( TicketProcessManager.ATTRIBUTE_PROCESS );
  }

  /**
   * Creates the step data that groups further steps with the given step and names the ticket's process.
   * @param ticket the changed ticket
   * @param reaStep the step to group with
   * @return the step data
   */
  public static MutableReaStepData createGroupingData( OperationChangedTicket ticket, OperationNewReaStep reaStep )
  {
    MutableReaStepData data = MutableReaStepData.ofSingle( ReaStepVO.FIELD_GROUP_REASTEP, reaStep.getReaStepId() );
    TicketProcess process = getProcessOfTicket( ticket );
    if( process != null )
    {
      data.put( TicketProcessManager.REASTEP_FIELD_PROCESS, new ProcessRef( process.getId(), process.getName() ) );
    }
    return data;
  }

  /**
   * Moves the ticket into the next activity: sets the activity and the visited activities, writes the
   * activity's ticket data, and then finishes the process, handles a closing action or checks the
   * conditions.
   * @param ticket the changed ticket
   * @param reaStep the step of the action that leads into the activity
   * @param nextActivity the activity
   * @param action the action that leads into the activity
   */
  public static void onNextActivity( OperationChangedTicket ticket, OperationNewReaStep reaStep, Activity nextActivity, ActionVO action )
  {
    TicketProcess process = getProcessOfTicket( ticket );
    ticket.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_ACTIVITY, nextActivity.getId() );
    List<GUID> oldVisited = ticket.getAttributeValue( TicketProcessManager.ATTRIBUTE_VISITED_ACTIVITIES );
    List<GUID> visited = oldVisited == null ? new ArrayList<>() : new ArrayList<>( oldVisited );
    if( visited.isEmpty() || !visited.get( visited.size() - 1 ).equals( nextActivity.getId() ) )
    {
      visited.add( nextActivity.getId() );
    }
    ticket.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_VISITED_ACTIVITIES, visited );

    if( process != null )
    {
      MutableTicketData data = ProcessTools.processDataToMutableTicketData( nextActivity.getIncomingTicketData(),
                                                                            () -> new ProcessTickets( ticket, process ) );
      if( !data.isEmpty() )
      {
        ticket.getNewTicketData().putAll( data );
        if( !ticket.isNew() )
        {
          ticket.createFieldChangeReaStepsIfNeeded( createGroupingData( ticket, reaStep ) );
        }
      }
    }

    boolean isMainTicket = ticket.getAttributeValue( TicketProcessManager.ATTRIBUTE_MAIN_TICKET ) == null;
    if( nextActivity.getType() == Activity.Type.FinishProcess && isMainTicket && process != null )
    {
      finishProcess( ticket, reaStep, nextActivity );
      return;
    }
    if( Status.isClosedOrDeletedStatus( action.getStatusID() ) )
    {
      checkConditionsAfterClosingTicket( ticket, action );
      if( isMainTicket )
      {
        closeAllParallelTickets( ticket, false );
      }
      return;
    }
    checkConditions( ticket );
  }

  /**
   * Ends the process when the ticket reached a finishing activity, and starts the next process if the
   * activity names one.
   */
  private static void finishProcess( OperationChangedTicket ticket, OperationNewReaStep reaStep, Activity finishActivity )
  {
    TicketSubOperations operations = TicketManager.extending().getTicketInnerOperations();
    MutableReaStepData grouping = createGroupingData( ticket, reaStep );
    TicketProcess next = null;
    if( finishActivity.getNextProcessToStart() != null )
    {
      next = ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class ).getProcess( finishActivity.getNextProcessToStart() );
      if( next == null )
      {
        TicketProcessPlugin.LOGGER.warn( "Next process to start does not exist: " + finishActivity.getNextProcessToStart() );
      }
    }
    if( next != null )
    {
      // starting another process cancels the current one first
      ExtensionArguments args = ExtensionArguments.create();
      args.put( TicketProcessManager.EXT_ARG_PROCESS_TO_START, next.toActiveProcessWithoutModifications() );
      operations.applyAction( ticket, grouping, ReaStepTextVO.empty(), ActionManager.getInstance().get( TicketProcessManager.ACTION_APPLY_PROCESS ), args );
    }
    else
    {
      operations.applyAction( ticket, grouping, ReaStepTextVO.empty(), ActionManager.getInstance().get( TicketProcessManager.ACTION_FINISH_PROCESS ),
                              ExtensionArguments.create() );
    }
  }

  /**
   * Checks the conditions of the ticket's process: starts the parallel tickets whose start conditions are
   * met and runs the automatic transitions of the main ticket and the open parallel tickets.
   * @param ticket the changed ticket, the main ticket or a parallel ticket
   */
  public static void checkConditions( OperationChangedTicket ticket )
  {
    checkConditions( ticket, -1 );
  }

  /**
   * Checks the conditions of the process after the ticket was closed by the action: a closed ticket takes no
   * transition, but the other tickets of the process may now go on.
   * @param ticket the closed ticket
   * @param action the closing action
   */
  public static void checkConditionsAfterClosingTicket( OperationChangedTicket ticket, ActionVO action )
  {
    checkConditions( ticket, Status.isClosedOrDeletedStatus( action.getStatusID() ) ? ticket.getTicketId() : -1 );
  }

  private static void checkConditions( OperationChangedTicket ticket, int closedTicketId )
  {
    boolean[] running = RUNNING_CHECK.get();
    if( running != null )
    {
      // a check runs already further up (an auto transition led here): it takes another round
      running[0] = true;
      return;
    }
    TicketProcess process = getProcessOfTicket( ticket );
    if( process == null )
    {
      return;
    }
    Integer mainId = ticket.getAttributeValue( TicketProcessManager.ATTRIBUTE_MAIN_TICKET );
    OperationChangedTicket main = mainId == null ? ticket : ticket.getParentModel().changeExistingTicket( mainId );
    running = new boolean[1];
    RUNNING_CHECK.set( running );
    try
    {
      for( int round = 0; round < MAX_ROUNDS; round++ )
      {
        running[0] = false;
        boolean changed = checkOnce( main, closedTicketId );
        if( !changed && !running[0] )
        {
          return;
        }
      }
      TicketProcessPlugin.LOGGER.warn( "Process conditions of ticket " + main.getTicketId() + " still change after " + MAX_ROUNDS + " rounds" );
    }
    finally
    {
      RUNNING_CHECK.remove();
    }
  }

  /**
   * One round of the check.
   * @return true if a parallel ticket was started or a transition was taken
   */
  private static boolean checkOnce( OperationChangedTicket main, int closedTicketId )
  {
    TicketProcess process = getProcessOfTicket( main );
    if( process == null )
    {
      return false;
    }
    boolean mainOpen = isOpen( main, closedTicketId );
    Map<GUID, Integer> children = main.getAttributeValue( TicketProcessManager.ATTRIBUTE_CHILD_TICKETS );
    if( mainOpen )
    {
      for( ParallelTicket pt : process.getParallelTickets() )
      {
        if( pt.isDeactivated() || (children != null && children.containsKey( pt.getId() )) )
        {
          continue;
        }
        if( allConditionsMet( pt.getStartCondition(), new ProcessTickets( main, process ) ) )
        {
          createParallelTicket( pt, new ProcessTickets( main, process ), main.getParentModel() );
          return true;
        }
      }
      if( takeAutoTransition( main, process ) )
      {
        return true;
      }
    }
    if( children != null )
    {
      // only the parallel tickets that exist and are open can take a transition
      for( Map.Entry<GUID, TicketVO> sub : new ProcessTickets( main, process ).getSubTickets().entrySet() )
      {
        if( sub.getValue().getID() == closedTicketId || Status.isClosedOrDeletedStatus( sub.getValue().getStatusID() ) )
        {
          continue;
        }
        OperationChangedTicket child = main.getParentModel().changeExistingTicket( sub.getValue().getID() );
        if( child.getAttributeValue( TicketProcessManager.ATTRIBUTE_PROCESS ) != null && takeAutoTransition( child, process ) )
        {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean isOpen( OperationChangedTicket ticket, int closedTicketId )
  {
    if( ticket.getTicketId() == closedTicketId )
    {
      return false;
    }
    Integer status = ticket.getAttributeValue( Tickets.ATTRIBUTE_STATUS_ID );
    return status == null || !Status.isClosedOrDeletedStatus( status );
  }

  private static boolean allConditionsMet( List<ProcessCondition<?>> conditions, ProcessTickets tickets )
  {
    for( ProcessCondition<?> condition : conditions )
    {
      if( !condition.resolve( tickets ) )
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Takes the first automatic transition of the ticket's activity whose conditions are all met.
   * @return true if a transition was taken
   */
  private static boolean takeAutoTransition( OperationChangedTicket ticket, TicketProcess process )
  {
    GUID activityId = ticket.getAttributeValue( TicketProcessManager.ATTRIBUTE_ACTIVITY );
    Activity activity = activityId == null ? null : process.getActivity( activityId );
    if( activity == null )
    {
      return false;
    }
    for( ActivityTransition tra : activity.getFollowUpActivities() )
    {
      if( !tra.isAutoTransition() || !allConditionsMet( tra.getConditionsForAutoTransition(), new ProcessTickets( ticket, process ) ) )
      {
        continue;
      }
      ActionVO underlying = ActionManager.getInstance().get( tra.getActionid() );
      if( underlying == null )
      {
        TicketProcessPlugin.LOGGER.warn( "Action of auto transition does not exist: " + tra.getActionid() );
        continue;
      }
      TicketManager.extending().getTicketInnerOperations()
                   .applyAction( ticket, new MutableReaStepData(), tra.getAutoTransitionStepText(),
                                 new AutoExecutingAutoTransitionAction( underlying, tra, process ), ExtensionArguments.create() );
      return true;
    }
    return false;
  }

  /**
   * Creates the parallel ticket of the process: its data and text come from the start activity of the
   * parallel ticket, it is linked to the main ticket and enters its start activity.
   * @param pt the parallel ticket of the process
   * @param tickets the current tickets of the process
   * @param model the running operation
   * @return the new ticket
   */
  public static OperationChangedTicket createParallelTicket( ParallelTicket pt, ProcessTickets tickets, TicketOperationModel model )
  {
    TicketVO mainVO = tickets.getMainTicket();
    TicketProcess process = tickets.getProcess();
    OperationChangedTicket main = model.changeExistingTicket( mainVO.getID() );
    Activity start = pt.getStart();

    MutableTicketData data = ProcessTools.processDataToMutableTicketData( start.getIncomingTicketData(), () -> tickets );
    ReaStepTextVO ptText = start.getTicketText() == null ? ReaStepTextVO.empty() : start.getTicketText();
    ReaStepTextVO text;
    switch( start.getMainTicketTextInParallelMode() )
    {
      case APPEND:
        text = ReaStepTextVO.concatenateOriginalInitialTextWithNewOne( ptText, mainTicketText( main ) );
        break;
      case PREPEND:
        text = ReaStepTextVO.concatenateOriginalInitialTextWithNewOne( mainTicketText( main ), ptText );
        break;
      default:
        text = ptText;
    }
    UserAccount owner = null;
    if( data.get( Tickets.FIELD_OWNER_GUID ) != null )
    {
      owner = UserManager.getInstance().getUserAccount( data.get( Tickets.FIELD_OWNER_GUID ) );
    }
    DefaultValuesManager defaults = ServerPluginManager.getInstance().getSingleInstance( DefaultValuesManager.class );
    if( defaults != null )
    {
      defaults.setDefaultValuesForNewTicket( text, data, owner );
    }

    ExtensionArguments args = ExtensionArguments.create();
    args.put( ExtensionArguments.EXTARG_DISPATCH_NOW, ExtensionArguments.DispatchNow.IF_RESOURCE_AVAILABLE );
    OperationChangedTicket child = TicketManager.extending().getTicketInnerOperations().createTicket( data, text, args, model );
    if( data.get( Tickets.FIELD_RESOURCE_GUID ) != null )
    {
      child.getNewTicketAttributes().put( Tickets.ATTRIBUTE_STATUS_ID, Status.AUTORISIERT );
    }
    child.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_PROCESS, process );
    child.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_MAIN_TICKET, main.getTicketId() );
    child.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_ORIGINAL_PROCESS,
                                        main.getAttributeValue( TicketProcessManager.ATTRIBUTE_ORIGINAL_PROCESS ) );
    child.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_PROCESS_START_DATE, Long.valueOf( System.currentTimeMillis() ) );
    child.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_CHILD_TICKETS, new HashMap<>() );
    child.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_ACTIVITY, start.getId() );
    List<GUID> visited = new ArrayList<>();
    visited.add( start.getId() );
    child.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_VISITED_ACTIVITIES, visited );

    Map<GUID, Integer> oldChildren = main.getAttributeValue( TicketProcessManager.ATTRIBUTE_CHILD_TICKETS );
    Map<GUID, Integer> children = oldChildren == null ? new HashMap<>() : new HashMap<>( oldChildren );
    children.put( pt.getId(), child.getTicketId() );
    main.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_CHILD_TICKETS, children );

    child.getAfterWriteOperations().add( () -> ProcessTicketEventLog.ProcessStarted.log( process, child.getTicketId() ) );
    checkConditions( child );
    return child;
  }

  /**
   * The text of the main ticket's first step, as it stands in the operation.
   */
  private static ReaStepTextVO mainTicketText( OperationChangedTicket main )
  {
    try
    {
      return main.createIntermediateInitialReaStepTextVO();
    }
    catch( RuntimeException e )
    {
      Integer initialStep = main.getAttributeValue( Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID );
      return initialStep == null ? ReaStepTextVO.empty() : TicketManager.getReaderForSystem().getReaStepText( initialStep );
    }
  }

  /**
   * Closes the open parallel tickets of the main ticket with the action that each parallel ticket names for
   * the end of the main ticket.
   * @param ticket the main ticket
   * @param finishProcess true if the process of the main ticket ends, then the parallel tickets leave it too
   */
  public static void closeAllParallelTickets( OperationChangedTicket ticket, boolean finishProcess )
  {
    TicketProcess process = getProcessOfTicket( ticket );
    Map<GUID, Integer> children = ticket.getAttributeValue( TicketProcessManager.ATTRIBUTE_CHILD_TICKETS );
    if( process == null || children == null )
    {
      return;
    }
    TicketSubOperations operations = TicketManager.extending().getTicketInnerOperations();
    // the parallel tickets that still exist
    for( Map.Entry<GUID, TicketVO> entry : new ProcessTickets( ticket, process ).getSubTickets().entrySet() )
    {
      OperationChangedTicket child = ticket.getParentModel().changeExistingTicket( entry.getValue().getID() );
      if( finishProcess )
      {
        // the parallel ticket leaves the process first, so that closing it checks no conditions of the ending process
        child.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_PROCESS, null );
        child.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_ACTIVITY, null );
        child.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_MAIN_TICKET, null );
        child.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_VISITED_ACTIVITIES, null );
        child.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_ORIGINAL_PROCESS, null );
        child.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_PROCESS_START_DATE, null );
        child.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_CHILD_TICKETS, null );
      }
      if( isOpen( child, -1 ) )
      {
        int actionId;
        try
        {
          actionId = process.getParallelTicket( entry.getKey() ).getActionOnMainTicketEnd();
        }
        catch( IllegalStateException e )
        {
          actionId = 2; // the default of a parallel ticket without a configured action
        }
        ActionVO close = ActionManager.getInstance().get( actionId );
        if( close != null )
        {
          operations.applyAction( child, new MutableReaStepData(), ReaStepTextVO.empty(), close, ExtensionArguments.create() );
        }
      }
    }
  }
}
