/*
 * Keeps ticket process definitions consistent when a ticket action is deleted. actionDeleted takes
 * every process from the TicketProcessManager and uses containsAction to pick only those that
 * refer to the deleted action. Each such process is rebuilt: its main and parallel activities pass
 * through renewActivities, which drops the action from the possible actions and removes the
 * transitions it triggers, and a parallel ticket's end action is cleared if it was the deleted
 * one. The model objects are rebuilt instead of edited, and the new TicketProcess is handed to
 * updateProcess.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.update;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionListener;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ParallelTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class DeletedActionUpdater implements ActionListener
{

  @Override
  public void actionDeleted( int oldId )
  {
    TicketProcessManager manager = ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class );
    manager.getProcesses().forEach( p -> {
      if (containsAction( p, oldId )) {//only processes that use the deleted action are updated
        List<Activity> activities = renewActivities( oldId, p.getActivities() );
        List<ParallelTicket> parallels = new ArrayList<>();
        p.getParallelTickets().forEach( par -> {
          List<Activity> parActivities = renewActivities( oldId, par.getActivities() );
          // This stays an Integer because null means no end action is configured. The comparison
          // with oldId unboxes it, so the null check has to come first.
          Integer actionOnMainTicketEnd = par.getConfiguredActionOnMainTicketEnd();
          if (actionOnMainTicketEnd != null && actionOnMainTicketEnd == oldId) {
            actionOnMainTicketEnd = null;
          }
          // Every field except the activity list and the end action is copied unchanged, so the
          // parallel ticket keeps its ID, start activity and start condition.
          ParallelTicket copy = new ParallelTicket( par.getId(),
                                                    par.getName(),
                                                    parActivities,
                                                    par.getStartActivityId(),
                                                    par.getStartCondition(),
                                                    par.isDeactivated(),
                                                    par.getRelativeLatestStart(),
                                                    actionOnMainTicketEnd );
          parallels.add( copy );
        } );
        // The start is passed by ID. renewActivities keeps every activity with its ID, so this ID
        // still names an activity in the new list.
        TicketProcess ticketProcess = new TicketProcess( p.getId(),
                                             p.getName(),
                                             p.getDescription(),
                                             activities,
                                             p.getStart().getId(),
                                             parallels,
                                             p.getAutoResourceAccess(),
                                             p.canBeChangedWhenActive() );
        // There is one update per affected process, even when the process uses the action in
        // several places.
        manager.updateProcess( ticketProcess );
      }

    } );
  }

  /**
   * True if the action is a possible action or the action of a transition of any main or parallel
   * activity, or is the end action of a parallel ticket.
   */
  private boolean containsAction( TicketProcess p, int oldId )
  {
    // Boxed once so that equals compares by value against the Integer end action.
    Integer action = oldId;
    // Returns on the first hit, and main activities are checked before any parallel ticket.
    for ( Activity a : p.getActivities() ) {
      if (usesAction( a, oldId )) {
        return true;
      }
    }
    for ( ParallelTicket pt : p.getParallelTickets() ) {
      if (pt.getConfiguredActionOnMainTicketEnd() != null && pt.getConfiguredActionOnMainTicketEnd().equals( action )) {
        return true;
      }
      for ( Activity a : pt.getActivities() ) {
        if (usesAction( a, oldId )) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True if the action is a possible action of the activity or the action of one of its transitions.
   */
  private static boolean usesAction( Activity a, int oldId )
  {
    // The cast selects contains with an Integer, which compares by value against Integer elements.
    return a.getPossibleActions().contains( (Integer)oldId ) || a.getFollowUpActivities().stream().anyMatch( fua -> fua.getActionid() == oldId );
  }

  /**
   * Builds new copies of the given activities in the same order. Each copy lacks the deleted
   * action among its possible actions and lacks the transitions that action triggers. The method
   * itself changes neither the input list nor its activities.
   */
  private List<Activity> renewActivities( int oldId, List<Activity> activities )
  {
    List<Activity> newActivities = new ArrayList<>();
    activities.forEach( a -> {
      List<Integer> actionList = new ArrayList<Integer>( a.getPossibleActions() );
      // The cast selects remove(Object), which deletes the element equal to the ID; with a plain
      // int this would be remove(int index). Only the first occurrence goes, so with possible
      // actions [3, 7, 3] and oldId 3 the result is [7, 3].
      actionList.remove( (Integer)oldId );
      List<ActivityTransition> followUpActivities = a.getFollowUpActivities();
      // Transitions triggered by the deleted action are dropped; the others are copied field by
      // field, including their action ID.
      followUpActivities = followUpActivities.stream()
                                   .filter( fua -> fua.getActionid() != oldId )
                                   .map( fua -> new ActivityTransition( fua.getNextActivityId(),
                                                                        fua.getActionLabel(),
                                                                        fua.getActionid(),
                                                                        fua.getConditionsForAutoTransition(),
                                                                        fua.getAutoTransitionText() ) )
                                   .collect( Collectors.toList() );
      // A null ticket text selects the automatic-activity constructor, which also carries the next
      // process to start, the type and the required field keys. Otherwise the user-activity
      // constructor keeps the ticket text and the main ticket text for parallel mode.
      if (a.getTicketText() == null) {//auto
        newActivities.add( new Activity( a.getId(),
                                         a.getNextProcessToStart(),
                                         a.getType(),
                                         a.getRequiredFieldKeys(),
                                         followUpActivities,
                                         a.getName(),
                                         a.getDescription(),
                                         actionList,
                                         a.getIncomingTicketData() ) );
      } else {//user
        newActivities.add( new Activity( a.getId(),
                                         followUpActivities,
                                         a.getName(),
                                         a.getDescription(),
                                         actionList,
                                         a.getIncomingTicketData(),
                                         a.getTicketText(),
                                         a.getMainTicketTextInParallelMode() ) );
      }
    } );
    return newActivities;
  }

}
