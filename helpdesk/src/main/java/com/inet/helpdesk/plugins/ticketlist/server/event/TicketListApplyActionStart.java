/*
 * Answers a client's selection of tickets with the actions that every selected ticket allows, sent
 * as a "ticketlist.applyaction" event. handleEvent first drops the client's earlier "applyaction"
 * registrations. It then registers this object with the update dispatcher for each selected
 * ticket. After that it intersects the possible actions ticket by ticket, and removes e-mail
 * sending actions. When a watched ticket changes, ticketChanged sends this event's own name with
 * no data to the client.
 */
package com.inet.helpdesk.plugins.ticketlist.server.event;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFunctions;
import com.inet.helpdesk.plugins.ticketlist.api.data.ActionDescription;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketListApplyActionData;
import com.inet.helpdesk.plugins.ticketlist.server.ticketupdate.TicketUpdateDispatcher;
import com.inet.helpdesk.plugins.ticketlist.server.ticketupdate.TicketUpdateListener;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Returns the valid actions for this ticket list context.
 */
public class TicketListApplyActionStart extends TicketListWebSocketEvent<TicketListApplyActionData> implements TicketUpdateListener
{

  @Override
  public String getEventName()
  {
    return "ticketlist.applyactionstart";
  }

  @Override
  protected void handleEvent(String clientID, TicketListApplyActionData payload)
  {
    final TicketUpdateDispatcher updateDispatcher = TicketUpdateDispatcher.getInstance();
    // Clears the previous selection's registrations before registering the new one, so only the
    // current tickets are watched.
    updateDispatcher.remove( "applyaction", clientID );

    List<Integer> tIDs =payload.getTicketIds();
    if( tIDs != null )
    {
      // register for changes
      for( Integer ticketID : tIDs )
      {
        // Registration for every ticket happens before any ticket is read, so the registrations
        // remain even when the answer turns out empty.
        updateDispatcher.put( "applyaction", clientID, UserManager.getInstance().getCurrentUserAccountID(), ticketID, this );
      }

      // collect actions
      TicketReader ticketReader = TicketManager.getReader(  );
      // A null set means no ticket has been processed yet; the first ticket seeds it and later
      // tickets narrow it.
      Set<ActionVO> actions = null;
      for( Integer ticketID : tIDs )
      {
        TicketVO ticket = ticketReader.getTicket( ticketID );
        // A single ticket that cannot be read makes the whole answer an empty list.
        if( ticket == null )
        {
          WebSocketEventHandler.getInstance().sendEvent( clientID, () -> new WebSocketEventData( "ticketlist.applyaction", Collections.EMPTY_LIST ) );
          return;
        }
        if( actions == null )
        {
          actions = new HashSet<>();
          List<ActionVO> allPossibleActions = TicketManager.getTicketActionChecker().getAllPossibleActionsForTicket( ticket.getID() );
          if (allPossibleActions != null) {
            actions.addAll( allPossibleActions );
          }
        }
        else
        {
          // Keeps only actions shared with this ticket, e.g. {1,2,3} and {2,4} give {2}. A null
          // list counts as no actions.
          List<ActionVO> allPossibleActions = TicketManager.getTicketActionChecker().getAllPossibleActionsForTicket( ticket.getID() );
          if( allPossibleActions == null ) {
            actions.clear();
          } else {
            actions.removeIf( a -> !allPossibleActions.contains( a ) );
          }
        }

        // no matching action in 2 actionlists
        if( actions.isEmpty() )
        {
          WebSocketEventHandler.getInstance().sendEvent( clientID, () -> new WebSocketEventData( "ticketlist.applyaction", Collections.EMPTY_LIST ) );
          return;
        }
      }

      // The set is still null only when the id list is empty.
      if( actions != null )
      {
        // drop action -7 and actions leading to status 211
        actions.removeIf( a -> a.getId() == Actions.AKTION_EMAIL_SENDEN || Status.EMAIL_GESENDET == a.getStatusID() );
      }
      List<ActionDescription> convertTicketActions = TicketFunctions.convertTicketActions( actions, TicketListServerPlugin.USERFIELD_TICKETLIST_ACTIONCOUNT_MULTIEDIT );

      WebSocketEventHandler.getInstance().sendEvent( clientID, () -> new WebSocketEventData( "ticketlist.applyaction", convertTicketActions ) );
    }
    else
    {
      // A selection without ticket ids gets an empty action list.
      WebSocketEventHandler.getInstance().sendEvent( clientID, () -> new WebSocketEventData( "ticketlist.applyaction", Collections.EMPTY_LIST ) );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void ticketChanged(String clientID, TicketVO ticket, Set<Integer> stepIds ) {
    // Sends the start event's own name with null data rather than an action list.
    WebSocketEventHandler.getInstance().sendEvent( clientID, () -> new WebSocketEventData( getEventName(), null) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void linksChanged(String clientID )
  {
    // ignore this
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void userHistoryChanged(String clientID )
  {
    // ignore this
  }
}
