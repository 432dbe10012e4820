/*
 * Handles the websocket event that starts ticket view updates for one client. On receipt it
 * registers the client with the ticket view manager and sends the whole view tree at once. It then
 * attaches a per-client listener that pushes content, structure and kanban board changes. With the
 * dashboard plugin loaded, the client is also registered for dashboard updates; otherwise it gets
 * an empty dashboard tree. A connection listener added in the constructor undoes these
 * registrations when the connection closes.
 */
package com.inet.helpdesk.plugins.ticketlist.server.event;

import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.helpdesk.core.ticketview.TicketViewCategory;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.core.ticketview.TicketViewState;
import com.inet.helpdesk.core.ticketview.ViewUpdateListener;
import com.inet.helpdesk.core.ticketview.kanban.KanbanBoardData;
import com.inet.helpdesk.plugins.ticketlist.server.data.KanbanBoardDataResponse;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketViewGroupDescription;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketViewStateDescription;
import com.inet.http.websocket.WebSocketConnectionListener;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * This event is used to start the view updates for a client.
 */
public class ViewUpdateStart extends TicketListWebSocketEvent<Void>
{

  /**
   * Read once when the class is initialised, so the value stays fixed afterwards and both
   * registration and deregistration branch on the same answer.
   */
  private static final boolean dashboardPluginLoaded =
      ServerPluginManager.getInstance().isPluginLoaded( "dashboard" );

  /**
   * Creates the event and deregisters clients from updates when their connection closes.
   */
  public ViewUpdateStart()
  {
    // Each constructed instance adds its own connection listener; this listener is what releases
    // the per-client registrations made in handleEvent.
    WebSocketEventHandler.getInstance().addConnectionListener( new WebSocketConnectionListener()
    {
      @Override
      public void connectionOpened( @Nonnull String clientID )
      {
        // nothing yet
      }

      @Override
      public void connectionClosed( @Nonnull String clientID )
      {
        // Mirrors handleEvent: the view registration is undone on every close, and the dashboard
        // registration only when the same static flag caused it to be made.
        deregisterFromViewUpdates( clientID );
        if( dashboardPluginLoaded )
        {
          deregisterFromDashboardUpdates( clientID );
        }
      }
    } );
  }

  @Override
  public String getEventName()
  {
    return "ticketlist.viewupdatestart";
  }

  @Override
  protected void handleEvent( String clientID, Void payload )
  {
    // The view tree is registered and sent before any dashboard handling, so the ticket list gets
    // its data whatever the dashboard branch does.
    registerForViewUpdates( clientID );
    if( dashboardPluginLoaded )
    {
      registerForDashboardUpdates( clientID );
    }
    else
    {
      // Without the dashboard plugin the client still receives a dashboard.tree event, carrying an
      // empty list, so it has a definite empty tree rather than none.
      WebSocketEventHandler.getInstance()
                           .sendEvent( clientID, () ->
                           {
                             return new WebSocketEventData( "dashboard.tree", List.of() );
                           } );
    }
  }

  private void registerForDashboardUpdates( @Nonnull String clientID )
  {
    DashboardManager.getInstance().registerClient( clientID, "dashboard.integration.tickets" );
  }

  private void registerForViewUpdates( @Nonnull String clientID )
  {
    // The anonymous listener captures clientID, so every registered client has its own listener
    // that sends only to that client.
    ViewUpdateListener viewUpdatedListener = new ViewUpdateListener()
    {
      @Override
      public void viewContentChanged( TicketViewState ticketViewState )
      {
        sendViewState( clientID, ticketViewState );
      }

      @Override
      public void viewStructureChanged( Collection<TicketViewState> ticketViewStateList )
      {
        sendViewStateList( clientID, ticketViewStateList );
      }

      @Override
      public void kanbanBoardDataChanged( String viewId, KanbanBoardData boardData )
      {
        // The response is built inside the supplier passed to sendEvent, so
        // KanbanBoardDataResponse.create runs when the handler asks for the payload.
        WebSocketEventHandler.getInstance().sendEvent( clientID, () ->
          new WebSocketEventData( "ticketlist.kanban.boarddatachanged",
                                  KanbanBoardDataResponse.create( viewId, boardData ) ) );
      }
    };
    TicketViewManager viewManager = TicketViewManager.getInstance();
    // The initial tree is sent before the listener is added, so the client gets the full structure
    // first and only then the changes reported through the listener.
    Collection<TicketViewState> ticketViewStates = viewManager.registerTicketViews( clientID );
    sendViewStateList( clientID, ticketViewStates );
    viewManager.addViewUpdateListener( clientID, viewUpdatedListener );
  }

  private void deregisterFromDashboardUpdates( @Nonnull String clientID )
  {
    DashboardManager.getInstance().unregisterClient( clientID );
  }

  private void deregisterFromViewUpdates( @Nonnull String clientID )
  {
    TicketViewManager.getInstance().unregisterTicketViews( clientID );
  }

  /**
   * Sends one changed view without its children; unlike addViewStates it takes the parent ID from
   * the state itself rather than from the recursion.
   */
  private void sendViewState( String clientID, TicketViewState ticketViewState )
  {
    // The grouping is built at once, while the state's other getters are read later inside the
    // supplier, when the event handler builds the payload.
    TicketViewCategory category = ticketViewState.getCategory();
    TicketViewGroupDescription grouping = new TicketViewGroupDescription( category.getKey(),
                                                                          category.getDisplayName(),
                                                                          category.getDescription() );
    WebSocketEventHandler.getInstance().sendEvent( clientID, () ->
    {
      return new WebSocketEventData( "ticketlist.ticketviewstate", new TicketViewStateDescription( ticketViewState.getID(),
                                                                                                   ticketViewState.getParentID(),
                                                                                                   grouping,
                                                                                                   ticketViewState.getDisplayName(),
                                                                                                   ticketViewState.getDescription(),
                                                                                                   ticketViewState.getIconKey(),
                                                                                                   ticketViewState.getTotalTicketCount(),
                                                                                                   ticketViewState.getUnreadTicketCount(),
                                                                                                   mapViewExtrasForTicketList( ticketViewState.getSubtypeProperties(),
                                                                                                                               ticketViewState.getViewSubtype() ) ) );
    } );
  }

  private void sendViewStateList( final String clientID,
                                  final Collection<TicketViewState> ticketViewStates )
  {
    WebSocketEventHandler.getInstance().sendEvent( clientID, () ->
    {
      ArrayList<TicketViewStateDescription> stateDescriptions = new ArrayList<>();
      // Top-level states get a null parent ID; the recursion supplies the parent ID for every
      // deeper level.
      addViewStates( stateDescriptions, null, ticketViewStates );
      return new WebSocketEventData( "ticketlist.ticketviewstates", stateDescriptions );
    } );
  }

  /**
   * Adds TicketViewStates and their children to stateDescriptions.
   */
  private void addViewStates( ArrayList<TicketViewStateDescription> stateDescriptions,
                              final String parentId,
                              final Iterable<TicketViewState> ticketViewStates )
  {
    // A null collection adds nothing, so sendViewStateList with null still sends an empty
    // ticketviewstates list.
    if( ticketViewStates == null )
    {
      return;
    }
    // Depth-first pre-order, so each parent comes before its children: root A with children B and
    // C, where B has child D, yields A(null), B(A), D(B), C(A).
    for( TicketViewState ticketViewState : ticketViewStates )
    {
      TicketViewCategory category = ticketViewState.getCategory();
      TicketViewGroupDescription grouping = new TicketViewGroupDescription( category.getKey(),
                                                                            category.getDisplayName(),
                                                                            category.getDescription() );
      stateDescriptions.add(
                             new TicketViewStateDescription( ticketViewState.getID(),
                                                             parentId,
                                                             grouping,
                                                             ticketViewState.getDisplayName(),
                                                             ticketViewState.getDescription(),
                                                             ticketViewState.getIconKey(),
                                                             ticketViewState.getTotalTicketCount(),
                                                             ticketViewState.getUnreadTicketCount(),
                                                             mapViewExtrasForTicketList( ticketViewState.getSubtypeProperties(),
                                                                                         ticketViewState.getViewSubtype() ) ) );
      // The state itself is passed as the Iterable of its children, and the recursion ends at
      // states that yield no children.
      addViewStates( stateDescriptions, ticketViewState.getID(), ticketViewState );
    }
  }

  /**
   * Wraps the given view subtype and its subtype properties into a single map, which can be used by the frontend to
   * identify the actual viewtype.
   *
   * @param extras the subtype properties, possibly {@code null}
   * @param viewSubtype the subtype name of the view, possibly {@code null}
   * @return the ticket view extras, possibly {@code null}
   */
  private static Map<String, String> mapViewExtrasForTicketList( Map<String, String> extras, String viewSubtype )
  {
    // Example: extras {fieldKey=f, kanbanType=t} with a null subtype counts as kanban through
    // kanbanType and returns fieldKey, kanbanType and ticketlist.kanban.fieldKey=f.
    Map<String, String> mappedExtras = new HashMap<>();

    // map extra props for later client use
    if( extras != null )
    {
      mappedExtras.putAll( extras );
    }
    if( viewSubtype != null )
    {
      // Put after putAll, so the view's subtype overrides any viewSubtype entry already present in
      // the subtype properties.
      mappedExtras.put( "viewSubtype", viewSubtype );
    }
    // A view counts as kanban either by its subtype or by a non-null kanbanType property, so views
    // lacking the subtype still get the kanban field key.
    boolean kanbanView = "kanban".equals( viewSubtype )
                         || mappedExtras.get( "kanbanType" ) != null;
    if( kanbanView )
    {
      String fieldKey = mappedExtras.get( "fieldKey" );
      if( fieldKey != null )
      {
        // also provide the field key under the kanban specific key
        mappedExtras.put( "ticketlist.kanban.fieldKey", fieldKey );
      }
    }

    // An empty map becomes null: with null extras and a null subtype the description carries no
    // extras at all.
    return mappedExtras.isEmpty() ? null : mappedExtras;
  }
}
