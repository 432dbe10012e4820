package com.inet.helpdesk.plugins.ticketprocess.server.internal.extensions;

import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class SetProcessDirectlyExtension
{
  /**
   * Sets the given TicketProcess and the current activity directly to the ticket. It also calculates the visited activities of the new process
   * 
   * @param ticketId the ticket
   * @param ticketProcess the new ticket process
   * @param activityId the new current activity
   */
  public static void setProcessAndActivityOfTicket( int ticketId, TicketProcess ticketProcess, GUID activityId )
  {
    MutableTicketAttributes attributes = new MutableTicketAttributes();
    attributes.put( TicketProcessManager.ATTRIBUTE_ACTIVITY, activityId );
    attributes.put( TicketProcessManager.ATTRIBUTE_PROCESS, ticketProcess );
    // This collects the path from the start to the active activity, both included. For example,
    // A→B→C with C active gives [A, B, C].
    List<GUID> visitedActivities = find( ticketProcess.getStart(), activityId, new ArrayList<>(), new HashSet<>() );
    attributes.put( TicketProcessManager.ATTRIBUTE_VISITED_ACTIVITIES,
                    visitedActivities == null ? Collections.emptyList() : visitedActivities );
    SetAttributesDirectlyExtension.silentlySetAttributesOfTicket( ticketId, attributes );
  }

  /**
   * Searches a path from the given activity to the active activity and returns the ids along it, or null if none was found
   */
  private static List<GUID> find( Activity activity, GUID activeActivityId, List<GUID> set, Set<GUID> visited )
  {
    if( Objects.equals( activity.getId(), activeActivityId ) )
    {
      set.add( activity.getId() );
      return set;
    }
    if( visited.contains( activity.getId() ) )
    {
      return null;
    }
    visited.add( activity.getId() );
    // The path is copied before it is extended, so sibling branches never see each other's
    // entries. The visited set is shared, though, so each activity is expanded only once. The
    // result is the first path found depth-first, which is not necessarily the shortest.
    set = new ArrayList<GUID>( set );
    set.add( activity.getId() );

    for( ActivityTransition followUp : activity.getFollowUpActivities() )
    {
      List<GUID> found = find( followUp.getNextActivity(), activeActivityId, set, visited );
      if( found != null )
      {
        return found;
      }
    }
    return null;
  }

}
