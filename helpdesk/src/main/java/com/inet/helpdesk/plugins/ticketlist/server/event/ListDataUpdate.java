package com.inet.helpdesk.plugins.ticketlist.server.event;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnDescription;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutManager;
import com.inet.helpdesk.plugins.ticketlist.server.data.PriorityDescription;
import com.inet.http.websocket.WebSocketConnectionListener;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sends the priorities and sortable fields to the ticketlist clients
 */
public class ListDataUpdate extends TicketListWebSocketEvent<Void> implements GenericFieldsManager.DataChangeListener
{
    /**
     * Clients that sent this event. Every access locks the set itself, because connection close,
     * event handling and priority changes all touch it.
     */
    private Set<String> listenerClients = new HashSet<>();

    /**
     * Create a new instance and register it as listener for priority changes
     */
    public ListDataUpdate()
    {
        // Registered for the lifetime of this instance, so cacheUpdated is called on every
        // priority change.
        PriorityManager.getInstance().addDataChangeListener( this );
        WebSocketEventHandler.getInstance().addConnectionListener( new WebSocketConnectionListener()
        {
            @Override
            public void connectionOpened( String clientID )
            {
            }

            @Override
            public void connectionClosed( String clientID )
            {
                // Closed clients are removed so later priority updates are no longer sent to them.
                synchronized( listenerClients )
                {
                    listenerClients.remove( clientID );
                }
            }
        } );
    }

    /**
     * @return the "ticketlist.listdataupdate" event key
     */
    @Override
    public String getEventName()
    {
        return "ticketlist.listdataupdate";
    }

    /**
     * Register the client for updates and send the priorities and sortable fields to it
     *
     * @param clientID unique id of the client in this session
     * @param payload not used by this event
     */
    @Override
    protected void handleEvent( String clientID, Void payload )
    {
        synchronized( listenerClients )
        {
            // The client is registered before the first send, so a priority change after this
            // point also reaches it.
            listenerClients.add( clientID );
        }
        sendPriorities( clientID );
        sendSortableFields( clientID );
    }

    /**
     * Send the changed priorities to all registered clients
     */
    @Override
    public void cacheUpdated()
    {
        synchronized( listenerClients )
        {
            // Sends while holding the lock, so no client is added or removed during the broadcast.
            sendPriorities( listenerClients.toArray( new String[listenerClients.size()] ) );
        }
    }

    /**
     * Send the new priorities to the clients
     *
     * @param clientIDs list of connected clients
     */
    private void sendPriorities( String... clientIDs )
    {
        HashMap<Long, PriorityDescription> priorities = new HashMap<>();

        List<PriorityVO> validPriorities = PriorityManager.getInstance().getAll( true );
        // The bounds come only from valid priorities. If there are none, get() throws
        // NoSuchElementException.
        long minPrio = validPriorities.stream().min( Comparator.comparing( FieldVO::getId ) ).get().getId();
        long maxPrio = validPriorities.stream().max( Comparator.comparing( FieldVO::getId ) ).get().getId();

        List<PriorityVO> allPriorities = PriorityManager.getInstance().getAll( false );
        // Every priority, valid or not, is described against the valid min/max range and keyed by
        // its id widened to long.
        allPriorities.forEach( p -> priorities.put( (long)p.getId(), PriorityDescription.create( p, minPrio, maxPrio ) ) );
        for( String clientID : clientIDs )
        {
            // The same map is shared by the event data for every client.
            WebSocketEventHandler.getInstance()
                                          .sendEvent( clientID,
                                                      () -> new WebSocketEventData( "ticketlist.priorities", priorities ) );
        }
    }

    /**
     * Send data to the client that are required to define the sortable fields
     *
     * @param clientID client to send the data to
     */
    private void sendSortableFields( String clientID )
    {
        Map<String, LocalizedKey> sortableFields = new HashMap<>();

        List<TicketListColumnDescription> allAvailableColumns =
                        TicketListLayoutManager.getInstance().getAllAvailableColumns( false );
        for( TicketListColumnDescription column : allAvailableColumns )
        {
            // If two columns share a key, the later one replaces the earlier in the map.
            sortableFields.put( column.getKey(),
                                new LocalizedKey( column.getGrouping(), column.getDisplayName() ) );
        }
        WebSocketEventHandler.getInstance().sendEvent( clientID,
                                   () -> new WebSocketEventData( "ticketlist.sortablefields", sortableFields ) );
    }
}
