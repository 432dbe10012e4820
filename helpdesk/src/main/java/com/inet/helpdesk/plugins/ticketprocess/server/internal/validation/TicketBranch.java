/*
 * Walks a process's activity graph to collect the activities reachable from one start point, one
 * branch for the main ticket or for each parallel ticket, and rejects invalid graphs with a
 * ProcessValidationException. All branches built for one validation share the allPaths set, so an
 * activity reached from two branches fails as used by multiple paths. An activity with a
 * transition to itself also fails. Branches must be built one after another on the same set so
 * that each walk can see the earlier ones.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.validation;

import com.inet.helpdesk.plugins.ticketprocess.server.api.ProcessValidationException;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ParallelTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TicketBranch
{
  private final List<Activity> activities = new ArrayList<>();

  private final ParallelTicket pt;

  private final Set<TicketBranch> allPaths;

  public TicketBranch( Set<TicketBranch> allPaths, ParallelTicket pt, TicketProcess process )
  {
    this.allPaths = allPaths;
    this.pt = pt;
    // The branch is registered before its walk, so the set already holds it while collecting. The
    // early return in addAll keeps its own activities from counting as another branch's.
    allPaths.add( this );
    // A null parallel ticket stands for the main ticket, whose walk starts at the process start.
    addAll( activities, pt == null ? process.getStart() : pt.getStart(), process );
  }

  private void addAll( List<Activity> collection, Activity a, TicketProcess process )
  {
    // This check must stay ahead of isUsedInOtherBranch. allPaths includes this branch, so
    // revisiting one of its own activities, as in a loop from A to B and back to A, would
    // otherwise be reported as shared.
    if (collection.contains( a )) {//prevent endless loops
      return;
    }
    if (isUsedInOtherBranch( a )) {
      throw new ProcessValidationException( TicketProcessManager.MSG.getMsg( "validation.activity.usedByMultiplePaths",
                                                                             a.getName() ),
                                            process,
                                            a );
    }
    collection.add( a );
    for ( ActivityTransition tra : a.getFollowUpActivities() ) {
      Activity nextActivity = tra.getNextActivity();
      // Compared by identity and checked before recursing, because the contains check would
      // otherwise silently swallow a self-transition.
      if (nextActivity == a) {
        throw new ProcessValidationException( TicketProcessManager.MSG.getMsg( "validation.activity.cannotTransitToSelf",
                                                                               a.getName() ),
                                              process,
                                              a );
      }
      addAll( collection, nextActivity, process );
    }
  }

  private boolean isUsedInOtherBranch( Activity a )
  {
    for ( TicketBranch branch : allPaths ) {
      if (branch.activities.contains( a )) {
        return true;
      }
    }
    return false;
  }

  public List<Activity> getActivities()
  {
    return activities;
  }

  public ParallelTicket getPt()
  {
    return pt;
  }
}
