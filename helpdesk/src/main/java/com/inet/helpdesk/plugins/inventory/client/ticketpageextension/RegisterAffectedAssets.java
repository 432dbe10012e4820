package com.inet.helpdesk.plugins.inventory.client.ticketpageextension;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.plugins.inventory.client.data.AssetDetails;
import com.inet.helpdesk.plugins.inventory.client.event.InitInventoryDetails;
import com.inet.helpdesk.plugins.inventory.client.handler.AbstractInventoryHandler;
import com.inet.helpdesk.plugins.inventory.server.api.AssetListener;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.websocket.WebSocketConnectionListener;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Get a list of all affected assets, see {@link AssetDetails} and the generic handler from the inventory
 * extension: {@link AbstractInventoryHandler}
 *
 */
public class RegisterAffectedAssets extends AbstractInventoryHandler<RegisterAffectedAssets.RegisterAffectedAssetsRequest, RegisterAffectedAssets.AffectedAssetDetails>
                                    implements TicketEventListener, AssetListener
{

    private ConcurrentHashMap<String, Integer> ticketPerClient;

    /**
     * Create instance and forget the registered ticket of a client when its websocket connection closes.
     */
    public RegisterAffectedAssets()
    {
        ticketPerClient = new ConcurrentHashMap<>();

        WebSocketEventHandler.getInstance().addConnectionListener( new WebSocketConnectionListener()
        {
            @Override
            public void connectionOpened( String clientID )
            {

            }

            @Override
            public void connectionClosed( String clientID )
            {
                ticketPerClient.remove( clientID );
            }
        } );
    }

    @Override
    public String getMethodName()
    {
        return "inventory.register.affected.assets";
    }

    /**
     * Create the message data for WebSocket events
     *
     * @param clientID the client id
     * @return the message data
     */
    private AffectedAssetDetails createUpdateData( @Nonnull String clientID )
    {
        Integer ticketId = ticketPerClient.get( clientID );
        if( ticketId == null )
        {
            return new AffectedAssetDetails( ticketId, getTagDisplayNames() );
        }
        TicketVO ticket = TicketManager.getReader().getTicket( ticketId );
        if( ticket == null )
        {
            return new AffectedAssetDetails( ticketId, getTagDisplayNames() );
        }
        List<GUID> affectedAssetIds = ticket.getValue( AssetFields.TICKET_FIELD_AFFECTED_ASSETS );
        if( affectedAssetIds == null )
        {
            return new AffectedAssetDetails( ticketId, getTagDisplayNames() );
        }
        List<GUID> accessibleAffectedAssetIds = new ArrayList<>();
        HashMap<GUID, AssetDetails> details = new HashMap<>();
        for( GUID affectedAssetId : affectedAssetIds )
        {
            try
            {
                AssetView asset = AssetManager.getInstance().getAsset( affectedAssetId );
                if( asset == null )
                {
                    continue;
                }
                details.put( affectedAssetId, InitInventoryDetails.createAssetDetails( asset ) );
                accessibleAffectedAssetIds.add( affectedAssetId );
            }
            catch(AccessDeniedException e)
            {
                continue;
            }
        }
        return new AffectedAssetDetails( ticketId, accessibleAffectedAssetIds, details, getTagDisplayNames() );
    }


    /**
     * Get the details for the given asset data and register the given ticket id
     */
    @Override
    public AffectedAssetDetails handle( HttpServletRequest req, HttpServletResponse resp, RegisterAffectedAssetsRequest payload )
            throws IOException
    {
        String clientID = payload.getClientId();
        Integer ticketId = payload.getTicketId();
        if( ticketId == null )
        {
            ticketPerClient.remove( clientID );
            return new AffectedAssetDetails( ticketId, getTagDisplayNames() );
        }
        ticketPerClient.put( clientID, ticketId );
        return createUpdateData( clientID );
    }

    private HashMap<String, String> getTagDisplayNames()
    {
        HashMap<String, String> tagDisplayNames = new HashMap<>();
        tagDisplayNames.put( "ownerid", AssetFields.FIELD_OWNER.getSearchTag().getDisplayName() );
        tagDisplayNames.put( "location", AssetFields.FIELD_LOCATION.getSearchTag().getDisplayName() );
        tagDisplayNames.put( "usergroup",
                HDUsersAndGroups.FIELD_CLASS_ID.getSearchTag().getDisplayName()
                        + "-(" + AssetFields.FIELD_OWNER.getSearchTag().getDisplayName() + ")" );
        return tagDisplayNames;
    }

    /**
     * Sends an update event to the client, that something with the affected assets have changed
     *
     * @param clientID the client id
     */
    private void sendUpdateEvent( String clientID )
    {
        Supplier<WebSocketEventData> eventFactory = () ->
        {
            AffectedAssetDetails updateData = createUpdateData( clientID );
            return new WebSocketEventData( "inventory.affected.assets", updateData );
        };
        WebSocketEventHandler.getInstance().sendEvent( clientID, eventFactory );
    }

    /**
     * Handles events from {@link TicketManager} and checks if the changed tickets have changed the affected assets or not.
     * If they are changed the new affected assets are send to the client
     */
    @Override
    public void handleEvent( TicketEvent event )
    {
        List<ChangedTicketVO> changedTickets = event.getChangedTickets();

        for( ChangedTicketVO changedTicket : changedTickets )
        {
            Integer ticketId = changedTicket.getTicketID();
            List<GUID> oldAffected = null;
            List<GUID> newAffected = null;

            TicketVO oldTicket = changedTicket.getOldTicket();
            TicketVO newTicket = changedTicket.getNewTicket();

            if( oldTicket != null )
            {
                oldAffected = oldTicket.getValue( AssetFields.TICKET_FIELD_AFFECTED_ASSETS );
            }
            if( newTicket != null )
            {
                newAffected = newTicket.getValue( AssetFields.TICKET_FIELD_AFFECTED_ASSETS );
            }

            if( Objects.equals( oldAffected, newAffected ) )
            {
                continue;
            }

            if( !ticketPerClient.containsValue( ticketId ) )
            {
                continue;
            }
            //Get the keys of all clients thats has register the changed ticket and send them an update event
            for( Map.Entry<String, Integer> entry : ticketPerClient.entrySet() )
            {
                if( !ticketId.equals( entry.getValue() ) )
                {
                    continue;
                }

                sendUpdateEvent( entry.getKey() );
            }
        }
    }


    /**
     * @see AssetListener
     */
    @Override
    public void assetChanged( @Nullable AssetView oldState, @Nullable AssetView newState )
    {
        for( Map.Entry<String, Integer> entry : ticketPerClient.entrySet() )
        {
            TicketVO ticket = TicketManager.getReader().getTicket( entry.getValue() );
            if( ticket == null )
            {
                continue;
            }
            List<GUID> affectedAssetIds = ticket.getValue( AssetFields.TICKET_FIELD_AFFECTED_ASSETS );
            if( affectedAssetIds == null )
            {
                continue;
            }
            if( newState != null && affectedAssetIds.contains( newState.getId() ) )
            {
                sendUpdateEvent( entry.getKey() );
            }
            else if( oldState != null && affectedAssetIds.contains( oldState.getId() ) )
            {
                sendUpdateEvent( entry.getKey() );
            }
        }
    }

    @SuppressWarnings("unused")
    @JsonData
    public static class RegisterAffectedAssetsRequest
    {

        private String clientId;

        private Integer ticketId;

        private RegisterAffectedAssetsRequest()
        {
            // for the json mapping
        }

        /**
         * Get the websocket client's id
         *
         * @return the id
         */
        public String getClientId()
        {
            return clientId;
        }

        /**
         * Get the given ticket id
         *
         * @return the id
         */
        public Integer getTicketId()
        {
            return ticketId;
        }
    }

    @JsonData
    @SuppressWarnings("unused")
    public static class AffectedAssetDetails
    {

        private Integer ticketId;

        private List<GUID> affectedAssets;

        private HashMap<GUID, AssetDetails> details;

        private HashMap<String, String> tagDisplayNames;

        /**
         * Create instance
         *
         * @param ticketId      the given ticket id
         * @param affectedAssets the list of all asset ids in the given ticket
         * @param details        map of asset ids and details
         * @param tagDisplayNames display names for the search tags used in the js
         */
        public AffectedAssetDetails( Integer ticketId, List<GUID> affectedAssets, HashMap<GUID, AssetDetails> details,
                                     HashMap<String, String> tagDisplayNames )
        {
            this.ticketId = ticketId;
            this.affectedAssets = affectedAssets;
            this.details = details;
            this.tagDisplayNames = tagDisplayNames;
        }

        /**
         * Create an update transport object without affected assets.
         *
         * @param ticketId the given ticket id
         * @param tagDisplayNames display names for the search tags used in the js
         */
        public AffectedAssetDetails( Integer ticketId, HashMap<String, String> tagDisplayNames )
        {
            this.ticketId = ticketId;
            this.tagDisplayNames = tagDisplayNames;
        }

    }
}
