/*
 * Answers a mobile client's request to synchronize the ticket list of one ticket view. It
 * registers the session's ticket views, finds the requested view state, registers a list listener
 * with a TicketListState built from the query, window size and sort column, and waits on a latch
 * until the first update event delivers ticket IDs and a total count, or until 30 seconds pass.
 * The collected IDs are then loaded as full tickets and compared with the client's known tickets
 * to derive the removed IDs. The response is built from those results together with the visible
 * window, the highest version and the count. The ID list and the counter are shared between the
 * listener callback and the waiting request thread, which is why they are a synchronized list and
 * an atomic value.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler.view;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.general.Sorting;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketview.TicketListState;
import com.inet.helpdesk.core.ticketview.TicketListUpdateEvent;
import com.inet.helpdesk.core.ticketview.TicketListUpdateListener;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.core.ticketview.TicketViewState;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketListViewSyncRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketSyncResponseData;
import com.inet.helpdesk.plugins.mobilerpc.handler.AbstractMobileRPCHandler;
import com.inet.helpdesk.plugins.mobilerpc.handler.list.TicketListSyncHandler;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jakarta.servlet.http.HttpServletRequest;

public class TicketListViewSyncHandler
    extends
    AbstractMobileRPCHandler<TicketListViewSyncRequestData, TicketSyncResponseData>
{

    /**
     * Command string returned by getCommand to identify the requests this handler answers.
     */
    public final static String COMMAND = "mobile_getticketlistviewsync";

    /**
     * Creates a new instance.
     *
     * @param mobileRPCServerPlugin the server plugin
     */
    public TicketListViewSyncHandler( MobileRPCServerPlugin mobileRPCServerPlugin )
    {
        super( mobileRPCServerPlugin );
    }

    @Override
    public String getCommand()
    {
        return COMMAND;
    }

    @Override
    protected TicketSyncResponseData handleRequest( HttpServletRequest request,
                                                    TicketListViewSyncRequestData input,
                                                    MobileRPCLocalization localization )
        throws ClientMessageException, ServerDataException
    {
        // Fetch searchIDs
        int searchID = input.getSearchId();
        TicketViewManager manager = TicketViewManager.getInstance();
        // Prepare the Map of known versions
        final Map<Integer, Integer> knownTickets = TicketListSyncHandler.createMapOfKnownTicketsToTheirVersionNumbers( input.getKnownTicketIDs(),
                                                                                                                       input.getKnownTicketVersions() );
        // Prepare the sorting
        Sorting sorting = TicketListSyncHandler.prepareSorting( input.getSorting() );

        // Prepare the data used for the callback
        String searchQuery = input.getSearchQuery();
        // The session ID serves as client ID, so view registration, list registration and
        // unregistration all act on this session's entries.
        String clientID = TicketViewSessionListener.getClientID( request.getSession() );
        int windowSize = input.getNumberOfTickets();
        // A negative ticket count means no limit: for example -1 becomes Integer.MAX_VALUE, so the
        // later Math.min with the fetched ticket count keeps every ticket in the window.
        if( windowSize < 0 )
        {
            windowSize = Integer.MAX_VALUE;
        }
        // The column key is null for sort fields that transferSortedColumn does not map.
        String sortedColumn = transferSortedColumn( sorting );
        MobileRPCServerPlugin.LOGGER.debug( "Starting TicketList Search: " + sortedColumn );
        // The list sorts ascending when the client sends no sort type or ASCENDING; any other
        // non-null sort type gives descending.
        TicketListState listState = new TicketListState( searchQuery, windowSize, sortedColumn,
                                                         input.getSorting().getSortType() == null
                                                             || input.getSorting().getSortType() == Sorting.SortType.ASCENDING );

        // Create Return value possibilities
        List<Integer> idsOfTicketsContainedInView = Collections.synchronizedList( new ArrayList<>() );
        // Holds the total reported by the last update event; it stays 0 when no event arrives.
        AtomicInteger lastTotalCount = new AtomicInteger( 0 );

        // Register for ticket/view updates
        Collection<TicketViewState> states = manager.registerTicketViews( clientID );

        MobileRPCServerPlugin.LOGGER.debug( "Checking View States for TicketView Id" );
        // When no state matches, no listener is registered and the response is built from an empty
        // ID list: zero tickets, and every known ticket is reported as removed.
        TicketViewState viewState = findViewStateForTicketViewId( states, input.getTicketViewId() );

        if( viewState != null )
        {
            // A count of one means that the first ticketListChanged call releases the waiting
            // thread.
            CountDownLatch latch = new CountDownLatch( 1 );

            TicketListUpdateListener updateListener = new TicketListUpdateListener()
            {

                @Override
                public String getViewID()
                {
                    return viewState.getID();
                }

                @Override
                public void ticketListChanged( TicketListUpdateEvent evt )
                {
                    // Store the results for later
                    lastTotalCount.set( evt.totalSearchCount );
                    // IDs are appended, not replaced, so every event that arrives before the
                    // listener is unregistered adds to the list.
                    idsOfTicketsContainedInView.addAll( evt.insertTickets );
                    latch.countDown();
                }
            };

            // Registering the list with its state starts the search, and its results come back
            // through updateListener.
            manager.registerTicketList( clientID, updateListener, listState );

            // The boolean result of await is not checked, so after a 30 second timeout the method
            // goes on with whatever IDs were collected, possibly none.
            try
            {
                // Wait until the retrieval is finished
                latch.await( 30, TimeUnit.SECONDS );
                MobileRPCServerPlugin.LOGGER.debug( "Ticket List received" );
            }
            catch( InterruptedException ex )
            {
                MobileRPCServerPlugin.LOGGER.debug( "Timeout while waiting for TicketListUpdateEvents" );
                // Interruption while waiting is passed to the client as a ClientMessageException
                // with a readable message.
                throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( ex ), true );
            }

            // Unregister listeners after retrieving the data
            manager.unregisterTicketList( clientID );

        }

        // Retrieve ticket objects from the computed idsOfTicketsContainedInView
        List<TicketVO> tickets = TicketManager.getReader().getTickets( new ArrayList<>( idsOfTicketsContainedInView ) );
        MobileRPCServerPlugin.LOGGER.debug( "Tickets fetched from ticket data connector" );

        // Now apply 'real' max
        int[] ticketsInWindow = new int[Math.min( tickets.size(), windowSize )];

        ArrayList<Ticket> changedTickets = new ArrayList<>();
        // Stays -1 when no tickets were fetched.
        int maxVersion = -1;
        // Retrieve changed data
        for( int i = 0; i < tickets.size(); i++ )
        {
            TicketVO tVO = tickets.get( i );
            // Each ticket is loaded fully, including its inquiry text, with one connector call per
            // ticket.
            Ticket t = cachedTicketToTicket( tVO, true );

            // Only the first windowSize tickets, in fetched order, become visible IDs: for example
            // 50 tickets with a window of 20 fill indices 0 to 19.
            if( i < ticketsInWindow.length )
            {
                ticketsInWindow[i] = t.getId();
            }

            // Only tickets with an assigned resource are returned as changed
            Integer resourceId = t.getValue( Field.TICKETDATA_RESOURCEID, Integer.class );
            // Tickets whose resource ID is missing or -1 are left out of changedTickets, but they
            // still count toward the window, the version and the removal check.
            if( resourceId != null && resourceId != -1 )
            {
                changedTickets.add( t );
            }

            // Keep track of the highest ticket version
            maxVersion = Math.max( maxVersion, t.getVersion() );
            // Each returned ticket is dropped from the known map, so the keys that remain are
            // tickets the client holds that the view no longer contains: if the client knows 1, 2
            // and 3 and the view returns 2, 3 and 4, only 1 is removed.
            knownTickets.remove( t.getId() );
        }

        MobileRPCServerPlugin.LOGGER.debug( "Build Ticketlist" );
        int[] removedIDs = new int[knownTickets.size()];
        int index = 0;
        for( Integer id : knownTickets.keySet() )
        {
            removedIDs[index++] = id;
        }

        // Correct the image paths in the ticket previews
        correctImageContextInChangedTickets( changedTickets );

        // Prepare and send response data
        TicketSyncResponseData trd = new TicketSyncResponseData();
        // Takes the larger value so the count is never below the number of tickets fetched: for
        // example, when no event arrived the reported total is 0, and 5 fetched tickets give a
        // count of 5.
        trd.setCount( Math.max( tickets.size(), lastTotalCount.get() ) );
        trd.setMaxVersion( maxVersion );
        trd.setSearchId( searchID );
        trd.setChangedTickets( changedTickets );
        trd.setRemovedTickets( removedIDs );
        trd.setVisibleTickets( ticketsInWindow );

        return trd;
    }

    /**
     * Maps the client sort field to the column key used by TicketListState. CONTACTNAME, CUSTOMER
     * and TICKETOWNER all sort by owner GUID, and UNREAD sorts by status ID. Any sort field not
     * listed yields null.
     */
    private String transferSortedColumn( Sorting sorting )
    {
        switch( sorting.getSortField() )
        {
            case CATEGORY:
                return Tickets.FIELD_CATEGORY_ID.getKey();
            case CLASSIFICATION:
                return Tickets.FIELD_CLASSIFICATION_ID.getKey();
            case CONTACTNAME:
                return Tickets.FIELD_OWNER_GUID.getKey();
            case LASTMODIFIED:
                return Tickets.ATTRIBUTE_LAST_CHANGED.getKey();
            case CUSTOMER:
                return Tickets.FIELD_OWNER_GUID.getKey();
            case PRIOID:
                return Tickets.FIELD_PRIORITY_ID.getKey();
            case RESOURCE:
                return Tickets.FIELD_RESOURCE_GUID.getKey();
            case STATUSID:
                return Tickets.ATTRIBUTE_STATUS_ID.getKey();
            case SUBJECT:
                return Tickets.FIELD_SUBJECT.getKey();
            case TICKETID:
                return "ticketid";
            case TICKETOWNER:
                return Tickets.FIELD_OWNER_GUID.getKey();
            case UNREAD:
                return Tickets.ATTRIBUTE_STATUS_ID.getKey();
        }
        return null;
    }




    /**
     * Returns the first match in iteration order. Each state's own ID is compared before its
     * child states, which the state itself lists, are searched. Returns null when nothing matches.
     */
    private TicketViewState findViewStateForTicketViewId( Collection<TicketViewState> states, String ticketViewId )
    {
        for( TicketViewState viewState : states )
        {
            if( viewState.getID().equals( ticketViewId ) )
            {
                return viewState;
            }

            // Delegates to the overload that takes a single state to search below this one before
            // moving on to the next sibling.
            TicketViewState internalState = findViewStateForTicketViewId( viewState, ticketViewId );
            if( internalState != null )
            {
                return internalState;
            }
        }
        return null;
    }

    /**
     * Loads the full ticket for the given cached ticket.
     *
     * @param cachedTicket the cached ticket
     * @param includeAuftragsText whether the inquiry text is loaded
     * @return the ticket
     * @throws ServerDataException if the ticket could not be loaded
     */
    private Ticket cachedTicketToTicket( final TicketVO cachedTicket, final boolean includeAuftragsText )
        throws ServerDataException
    {
        // Tickets are always read in the supporter context.
        TicketDataConnector ticketDataConnector = mobileRPCServerPlugin.getTicketDataConnector();
        return ticketDataConnector.getTicket( ContextType.supporter, cachedTicket.getID(),
                                              includeAuftragsText ? TicketDataConnector.TicketText.INQUIRY : TicketDataConnector.TicketText.NONE );
    }

    /**
     * Rewrites the preview of each changed ticket in place, and for HTML tickets also inlines the
     * HTML, before storing the preview back as a JSON string value.
     */
    private void correctImageContextInChangedTickets( ArrayList<Ticket> changedTickets )
    {
        for( Ticket t : changedTickets )
        {
            for( DataField field : t.getData() )
            {
                if( field.getField() == Field.TICKETDATA_PREVIEW )
                {
                    String content = (String)field.getValue( String.class );
                    if( content != null )
                    {
                        // Both replacements only match paths that follow a double quote, as in
                        // quoted attribute values: src="/Attachments_12" becomes
                        // src="images/Attachments_12", and "Attachments/x" becomes
                        // "../Attachments/x".
                        content = content.replace( "\"/Attachments_", "\"images/Attachments_" );
                        content = content.replace( "\"Attachments/", "\"../Attachments/" );
                        if( t.isHtmlContent() )
                        {
                            content = HtmlConverter.html2inlinedHtml( content, false );
                        }
                        field.setJsonValue( new Json().toJson( content ) );
                    }
                    // Stops after the first preview field of a ticket, even when its content was
                    // null.
                    break;
                }
            }
        }
    }

}
