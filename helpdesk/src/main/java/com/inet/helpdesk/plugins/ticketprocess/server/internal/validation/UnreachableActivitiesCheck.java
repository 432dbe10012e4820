/*
 * Explores every reachable combination of ticket positions in a ticket process, then reports
 * activities that no combination reaches and combinations from which no finished state can be
 * reached. A TicketState maps each ticket to a TicketStateItem: the main ticket under the null
 * key, and each parallel ticket under its GUID. Building a TicketState immediately follows
 * fulfilled auto transitions and starts parallel tickets, recording every activity it lands on.
 * walk branches depth first over manual transitions, possible auto transitions and closing
 * actions, deduplicating states through the shared states list and linking parents and children.
 * checkCanReachEnd then marks states from which an all-finished state is reachable, and an
 * unmarked state is reported as a dead point.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.validation;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ProcessValidationException;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ParallelTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ConditionType;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessCondition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessProgressingConditionValue;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.TicketFieldHasValue_Value;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.TicketProcessPlugin;
import com.inet.helpdesk.shared.model.Status;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Checks if every activity in the process is reachable and whether every
 * reachable state of the process can still reach an end.
 * <p>
 * This validation can take very long and shall stop after a limited time. At
 * this time it will ignore the current process and not throw its exception.
 * </p>
 */
public class UnreachableActivitiesCheck
{
  /**
   * The time this algorithm is allowed to run - longer means process will no
   * longer be checked.
   */
  public static final int MAX_ANALYSE_TIME_MS         = 1500;

  /**
   * Supplies the process and decides, through isReferenced, which unreached activities count as
   * errors.
   */
  private ProcessAnalyser analyser;

  /**
   * Used only to skip parallel tickets it reports as disconnected from the main flow.
   */
  private DeadPathCheck   dpc;

  /**
   * Every distinct state handed to walk; doChange looks new states up here by equality, so a state
   * equal to a known one is never explored twice.
   */
  private List<TicketState> states    = new ArrayList<>();

  private TicketProcess   process;

  private long            startTime;

  /**
   * Activities that were current in some settled state, filled by TicketState.checkConditions
   * during construction.
   */
  private Set<Activity>   accessedActivities          = new HashSet<>();

  public UnreachableActivitiesCheck( ProcessAnalyser analyser, DeadPathCheck dpc )
  {
    this.analyser = analyser;
    this.dpc = dpc;
    this.process = analyser.process;
  }

  /**
   * Idea: travel over every possible path - but memorize which path already
   * walked. Once a path may be walked without any activity to go on,
   * processing should just stop.
   */
  public void _checkForUnreachableActivities( DeadPathCheck.FutureMaps futureMaps )
  {
    // Starts the time budget checked in walk and again before reporting.
    startTime = System.currentTimeMillis();

    Map<GUID, TicketStateItem> map = new HashMap<>();
    // The main ticket starts at the process start; active parallel tickets start with no activity,
    // meaning not yet started, so the TicketState constructor evaluates their start conditions.
    map.put( null, new TicketStateItem( process.getStart() ) );
    for( ParallelTicket pt : process.getParallelTickets() )
    {
      if( !pt.isDeactivated() )
      {
        map.put( pt.getId(), new TicketStateItem( null ) );
      }
    }

    TicketState ticketState;
    try
    {
      // The constructor resolves auto transitions and start conditions recursively, so an endless
      // chain of fulfilled auto transitions ends in a StackOverflowError, reported here as an
      // automatic loop at the start activity.
      ticketState = new TicketState( map );
    }
    catch( StackOverflowError soe )
    {
      throw new ProcessValidationException( TicketProcessManager.MSG.getMsg( "validation.activity.auto.loop" ), process, process.getStart() );
    }

    walk( ticketState );

    // Once the budget is exceeded the explored states are incomplete, so the process is neither
    // flagged as unreachable nor as deadlocked.
    if( System.currentTimeMillis() > startTime + MAX_ANALYSE_TIME_MS )
      return;

    // Throws for the first referenced activity in the list that no explored state reached;
    // unreferenced activities are ignored.
    Consumer<List<Activity>> test = //
        list -> {
          for( Activity a : list )
          {
            if( !analyser.isReferenced( a ) )
            {
              continue;
            }

            boolean found = accessedActivities.contains( a );
            if( !found )
            {
              throw new ProcessValidationException( TicketProcessManager.MSG.getMsg( "validation.activity.notreachable", a.getName() ), process, a );
            }
          }
        };

    test.accept( process.getActivities() );
    for( ParallelTicket pt : process.getParallelTickets() )
    {
      // Deactivated parallel tickets were never put into the state map, and disconnected ones are
      // left to DeadPathCheck, so neither is checked here.
      if( !pt.isDeactivated() && !dpc.isParallelTicketDisconnected( pt, futureMaps ) )
      {
        test.accept( pt.getActivities() );
      }
    }

    // Every state in states was either the root or returned from doChange and added to its
    // creator's children, so one pass from the root covers them all.
    ticketState.checkCanReachEnd();
    for( TicketState ts : states )
    {
      if( !ts.canReachEnd )
      {
        // The message lists the main ticket's activity followed by the activity of each started
        // parallel ticket, for example main ticket at A and parallel ticket P at B.
        String message = TicketProcessManager.MSG.getMsg( "validation.mainTicket" ) + ": " + ts.tickets.get( null ).activity.getName();
        for( Map.Entry<GUID, TicketStateItem> ticket : ts.tickets.entrySet() )
        {
          if( ticket.getKey() == null || ticket.getValue().activity == null )
          {
            continue;
          }

          message += ", " + TicketProcessManager.MSG.getMsg( "validation.parallelTicket", process.getParallelTicket( ticket.getKey() ).getName() ) + ": "
                     + ticket.getValue().activity.getName();
        }

        throw new ProcessValidationException( TicketProcessManager.MSG.getMsg( "validation.activity.deadpoint", message ), process );
      }
    }
  }

  /**
   * A null argument means doChange found an equal state already in states; stopping there is what
   * ends recursion around cycles of transitions.
   */
  private void walk( TicketState ticketState )
  {
    if( ticketState == null )
      return;

    if( System.currentTimeMillis() > startTime + MAX_ANALYSE_TIME_MS )
    {
      TicketProcessPlugin.LOGGER.debug( String.format( "Stop validating process %s because too high complexity", process.getName() ) );
      return;
    }

    // Added before exploring so that states reached again from its own descendants are recognised
    // as known.
    states.add( ticketState );

    for( Map.Entry<GUID, TicketStateItem> ticket : ticketState.tickets.entrySet() )
    {
      Activity a = ticket.getValue().activity;
      if( a == null )
        continue;

      for( ActivityTransition tr : a.getFollowUpActivities() )
      {
        // Manual transitions can always be chosen by a user, so each one is a branch.
        if( !tr.isAutoTransition() )
        {
          walk( ticketState.doChange( ticket.getKey(), tr ) );
        }
        else
        {
          // Unresolvable conditions count as fulfilled here, and a result of 0, where only lax
          // conditions failed, still branches; only -1 prunes the transition.
          int allConditionsAreFulfilled = ticketState.allConditionsAreFulfilled( tr.getConditionsForAutoTransition(), true );
          if( allConditionsAreFulfilled >= 0 )
          {
            walk( ticketState.doChange( ticket.getKey(), tr ) );
          }
        }
      }

      /*
       * Possible actions of this activity that close or delete the ticket
       * lead to a state in which this ticket is finished.
       */
      for( Integer action : a.getPossibleActions() )
      {
        ActionVO actionVO = ActionManager.getInstance().get( action );
        if( Status.isClosedOrDeletedStatus( actionVO.getStatusID() ) )
        {
          walk( ticketState.doChange( ticket.getKey(), actionVO ) );
        }
      }
    }
  }

  /**
   * Example: with history [A, B, C] and a transition to B the history becomes [A, B]; to D it
   * becomes [A, B, C, D]. The closed flag is recomputed from the transition's action, so a
   * transition with a non-closing action reopens the ticket unless it leads to a FinishProcess
   * activity.
   */
  private static void modifyStateAccordingToNewActivity( TicketStateItem newTicketState, ActivityTransition toActivity )
  {
    if( newTicketState.visitedActivities.contains( toActivity.getNextActivityId() ) )
    {
      // which means that the current activity is actually the
      // activity from one
      // of the previous steps. We are back in history...
      // But history doesn't repeat itself. Every reactivation
      // action just returns to the stored previous value.
      // So actually we must remove the history!
      newTicketState.visitedActivities = //
          newTicketState.visitedActivities.subList( 0, newTicketState.visitedActivities.indexOf( toActivity.getNextActivityId() ) + 1 );
    }
    else
    {
      newTicketState.visitedActivities.add( toActivity.getNextActivityId() );
    }

    newTicketState.closedOrDeleted = Status.isClosedOrDeletedStatus( ActionManager.getInstance().get( toActivity.getActionid() ).getStatusID() );

    if( toActivity.getNextActivity().getType() == Activity.Type.FinishProcess )
    {
      newTicketState.closedOrDeleted = true;
    }
  }

  /**
   * One node in the explored state graph; only tickets takes part in equals and hashCode, so the
   * graph links and canReachEnd never affect deduplication.
   */
  private class TicketState
  {
    private Map<GUID, TicketStateItem> tickets;

    /**
     * States that lead to this one, including those whose doChange hit this state as a duplicate;
     * markCanReachEnd walks these.
     */
    private transient List<TicketState> parents   = new ArrayList<>();

    /**
     * Only states first created from this one, forming a tree over all explored states that
     * checkCanReachEnd descends.
     */
    private transient List<TicketState> children  = new ArrayList<>();

    private transient boolean           canReachEnd;

    private TicketState( Map<GUID, TicketStateItem> tickets )
    {
      this.tickets = tickets;

      // Settling auto transitions in the constructor means states are compared after automatic
      // moves, so two paths that end in the same settled state merge.
      checkConditions();
    }

    /**
     * Each time a ticket starts or moves, the scan restarts from the first ticket with the updated
     * map, because a move can fulfil conditions of tickets already scanned; the recursion ends
     * once a full scan changes nothing.
     */
    private void checkConditions()
    {
      for( Map.Entry<GUID, TicketStateItem> entry : tickets.entrySet() )
      {
        Activity a = entry.getValue().activity;
        if( a == null )
        { // ticket with condition not yet started - maybe it can start
          List<ProcessCondition<?>> startCondition = process.getParallelTicket( entry.getKey() ).getStartCondition();

          // A start condition that is unresolvable or only lax-failed is treated as met, so the
          // parallel ticket is assumed to be able to start.
          int allConditionsAreFulfilled = allConditionsAreFulfilled( startCondition, true );
          if( allConditionsAreFulfilled >= 0 )
          {
            entry.getValue().activity = process.getParallelTicket( entry.getKey() ).getStart();
            entry.getValue().visitedActivities.add( process.getParallelTicket( entry.getKey() ).getStartActivityId() );

            checkConditions();
            return;
          }

          continue;
        }
        accessedActivities.add( a );

        for( ActivityTransition activityTransition : a.getFollowUpActivities() )
        {
          if( activityTransition.isAutoTransition() )
          {
            // Only a result of exactly 1, where every condition is resolvable and met, moves the
            // ticket automatically, and the first such transition in follow-up order wins; weaker
            // results are left to walk as optional branches.
            int allConditionsAreFulfilled = allConditionsAreFulfilled( activityTransition.getConditionsForAutoTransition(), false );
            if( allConditionsAreFulfilled == 1 )
            {
              entry.getValue().activity = activityTransition.getNextActivity();
              modifyStateAccordingToNewActivity( entry.getValue(), activityTransition );
              checkConditions();
              return;
            }
          }
        }
      }
    }

    /**
     * Returns -1 when a strict condition surely fails, 0 when only lax conditions failed, and +1
     * when all pass; any unresolvable condition overrides 0 and 1 with +1 or -1 by the flag.
     * Example: a failed lax visited check alone gives 0, but together with a field-value condition
     * gives +1 when the flag is true and -1 when it is false.
     */
    private int allConditionsAreFulfilled( List<ProcessCondition<?>> conditions, boolean considerUnresolvableConditionsAsFulfilled )
    {
      boolean allLax = false;
      boolean haveUnresolvableCondition = false;
      for( ProcessCondition<?> c : conditions )
      {
        boolean lax = false;
        if( c.getValue() instanceof ProcessProgressingConditionValue )
        {
          ProcessProgressingConditionValue v = (ProcessProgressingConditionValue)c.getValue();
          if( v.isIgnoreIfNoLongerReachable() )
          {
            lax = true;
          }
        }

        // Finished means some ticket has the activity in its history but is no longer standing on
        // it.
        if( c.getType().equals( ConditionType.ACTIVITY_FINISHED.getTypeIdentifier() ) )
        {
          if( tickets.values().stream().noneMatch( item -> {
            GUID desiredId = ( (ProcessProgressingConditionValue)c.getValue() ).getItemId();
            return item.visitedActivities.contains( desiredId ) && !item.activity.getId().equals( desiredId );
          } ) )
          {
            if( lax )
            {
              allLax = true;
              continue;
            }
            return -1;
          }
        }
        else if( c.getType().equals( ConditionType.ACTIVITY_VISITED.getTypeIdentifier() ) )
        {
          if( tickets.values().stream().noneMatch( item -> {
            GUID desiredId = ( (ProcessProgressingConditionValue)c.getValue() ).getItemId();
            return item.visitedActivities.contains( desiredId );
          } ) )
          {
            if( lax )
            {
              allLax = true;
              continue;
            }
            return -1;
          }
        }
        else if( c.getType().equals( ConditionType.TICKET_FINISHED.getTypeIdentifier() ) )
        {
          // Only the parallel ticket with the given id counts, and only when its item is marked
          // closed or deleted.
          if( tickets.entrySet().stream().noneMatch( en -> {
            GUID desiredId = ( (ProcessProgressingConditionValue)c.getValue() ).getItemId();
            return en.getKey() != null && en.getKey().equals( desiredId ) && en.getValue().closedOrDeleted;
          } ) )
          {
            if( lax )
            {
              allLax = true;
              continue;
            }
            return -1;
          }
        }
        else if( c.getType().equals( ConditionType.ALL_TICKETS_FINISHED.getTypeIdentifier() ) )
        {
          // The main ticket under the null key and parallel tickets not yet started are left out;
          // any started, open parallel ticket fails this condition.
          if( tickets.entrySet().stream().anyMatch( en -> en.getKey() != null && en.getValue().activity != null && !en.getValue().closedOrDeleted ) )
            // no lax fallback here
            return -1;
        }
        else if( c.getType().equals( ConditionType.TICKET_HAS_VALUE.getTypeIdentifier() ) )
        {
          TicketFieldHasValue_Value value = (TicketFieldHasValue_Value)c.getValue();
          if( value.getReferencedTicket() != null )
          {
            // A referenced ticket missing from the map, such as a deactivated parallel ticket, can
            // never supply the value, so the condition surely fails.
            if( !tickets.entrySet().stream().anyMatch( en -> en.getKey() != null && en.getKey().equals( value.getReferencedTicket() ) ) )
            {
              return -1;
            }
          }
          // Field values are not modelled, so the outcome is unknown.
          haveUnresolvableCondition = true;
        }
        else
        {
          haveUnresolvableCondition = true;
        }
      }

      // Checked only after the loop, so a strict failure of any condition still returns -1 even
      // when an unresolvable condition came first.
      if( haveUnresolvableCondition )
      {
        return considerUnresolvableConditionsAsFulfilled ? +1 : -1;
      }

      return allLax ? 0 : 1;
    }

    /**
     * Produces the state after one ticket follows a transition, or null when an equal state is
     * already known, in which case this state is only added to the known state's parents.
     */
    public TicketState doChange( GUID ticket, ActivityTransition toActivity )
    {
      Map<GUID, TicketStateItem> newState = new HashMap<>();

      for( Map.Entry<GUID, TicketStateItem> en : tickets.entrySet() )
      {
        newState.put( en.getKey(), en.getValue().copy() );
      }

      TicketStateItem newTicketState = new TicketStateItem( toActivity.getNextActivity() );

      // Replaces the history the constructor seeded with the next activity, so that
      // modifyStateAccordingToNewActivity alone decides whether to append the next id or cut back
      // to it.
      newTicketState.visitedActivities = new ArrayList<>( tickets.get( ticket ).visitedActivities );// <= copy!

      modifyStateAccordingToNewActivity( newTicketState, toActivity );

      newState.put( ticket, newTicketState );

      try
      {
        TicketState ticketState = new TicketState( newState );
        if( states.contains( ticketState ) )
        {
          states.get( states.indexOf( ticketState ) ).parents.add( this );
          return null;
        }
        else
        {
          ticketState.parents.add( this );
          children.add( ticketState );
          return ticketState;
        }
      }
      catch( StackOverflowError soe )
      {
        throw new ProcessValidationException( TicketProcessManager.MSG.getMsg( "validation.activity.auto.loop" ), process, toActivity.getNextActivity() );
      }
    }

    /**
     * Keeps the ticket on its current activity and history and only sets the closed flag from the
     * action's status; walk calls this only for closing actions.
     */
    public TicketState doChange( GUID ticket, ActionVO action )
    {
      Map<GUID, TicketStateItem> newState = new HashMap<>();

      for( Map.Entry<GUID, TicketStateItem> en : tickets.entrySet() )
      {
        newState.put( en.getKey(), en.getValue().copy() );
      }

      TicketStateItem newTicketState = new TicketStateItem( tickets.get( ticket ).activity );

      newTicketState.visitedActivities = new ArrayList<>( tickets.get( ticket ).visitedActivities );// <= copy!
      newTicketState.closedOrDeleted = Status.isClosedOrDeletedStatus( action.getStatusID() );

      newState.put( ticket, newTicketState );

      TicketState ticketState = new TicketState( newState );
      if( states.contains( ticketState ) )
      {
        states.get( states.indexOf( ticketState ) ).parents.add( this );
        return null;
      }
      else
      {
        ticketState.parents.add( this );
        children.add( ticketState );
        return ticketState;
      }
    }

    /**
     * Depends only on the ticket map, matching equals, so states list lookups compare ticket
     * positions, histories and flags.
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + ( ( tickets == null ) ? 0 : tickets.hashCode() );
      return result;
    }

    @Override
    public boolean equals( Object obj )
    {
      if( this == obj )
        return true;
      if( obj == null )
        return false;
      if( getClass() != obj.getClass() )
        return false;
      TicketState other = (TicketState)obj;
      if( tickets == null )
      {
        if( other.tickets != null )
          return false;
      }
      else if( !tickets.equals( other.tickets ) )
        return false;
      return true;
    }

    /**
     * Post-order over the children tree; a state is an end when each ticket is closed or deleted
     * or has no activity, for example the main ticket closed while a parallel ticket never
     * started.
     */
    void checkCanReachEnd()
    {
      for( TicketState ts : children )
      {
        ts.checkCanReachEnd();
      }

      if( tickets.values().stream().allMatch( ticket -> ticket.closedOrDeleted || ticket.activity == null ) )
      {
        markCanReachEnd();
      }
    }

    /**
     * Propagates up through parents, including links added for duplicate hits, and stops at states
     * already marked, so cycles do not recurse forever.
     */
    private void markCanReachEnd()
    {
      if( canReachEnd )
        return;
      canReachEnd = true;
      for( TicketState ts : parents )
      {
        ts.markCanReachEnd();
      }
    }

  }

  /**
   * Position of one ticket: current activity, whether it is closed or deleted, and the ordered
   * history of visited activity ids.
   */
  private class TicketStateItem
  {
    private boolean        closedOrDeleted     = false;
    private Activity       activity;
    private List<GUID>     visitedActivities   = new ArrayList<>();

    /**
     * A null activity stands for a parallel ticket that has not started, with an empty history.
     */
    public TicketStateItem( Activity activity )
    {
      this.activity = activity;

      if( activity != null )
      {
        visitedActivities.add( activity.getId() );
      }
    }

    /**
     * Copies the history list so that later changes to the copy's history leave the original state
     * untouched.
     */
    public TicketStateItem copy()
    {
      TicketStateItem ticketStateItem = new TicketStateItem( activity );
      ticketStateItem.closedOrDeleted = closedOrDeleted;
      ticketStateItem.visitedActivities = new ArrayList<>( visitedActivities );
      return ticketStateItem;
    }

    /**
     * History is part of identity, so the same activity reached along different histories gives
     * distinct states.
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + ( ( activity == null ) ? 0 : activity.hashCode() );
      result = prime * result + ( closedOrDeleted ? 1231 : 1237 );
      result = prime * result + ( ( visitedActivities == null ) ? 0 : visitedActivities.hashCode() );
      return result;
    }

    @Override
    public boolean equals( Object obj )
    {
      if( this == obj )
        return true;
      if( obj == null )
        return false;
      if( getClass() != obj.getClass() )
        return false;
      TicketStateItem other = (TicketStateItem)obj;
      if( activity == null )
      {
        if( other.activity != null )
          return false;
      }
      else if( !activity.equals( other.activity ) )
        return false;
      if( closedOrDeleted != other.closedOrDeleted )
        return false;
      if( visitedActivities == null )
      {
        if( other.visitedActivities != null )
          return false;
      }
      else if( !visitedActivities.equals( other.visitedActivities ) )
        return false;
      return true;
    }

  }

}
