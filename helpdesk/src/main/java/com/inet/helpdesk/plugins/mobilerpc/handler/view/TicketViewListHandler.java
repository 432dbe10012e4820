/*
 * Returns to a mobile client the ticket views that are visible to its session, ordered by the
 * manager's visibility list, together with their distinct categories and a change counter. It
 * registers the views for the session's client ID, then walks the visible entries in order and
 * collects each state whose ID equals the entry ID or starts with it plus a dot. It reads the
 * session's change counter before registering the counting listener, so that the client can
 * compare the counter on later calls.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler.view;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketview.TicketViewCategory;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.core.ticketview.TicketViewState;
import com.inet.helpdesk.core.ticketview.TicketViewVisibility;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketViewListRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.view.TicketViewGroupInfo;
import com.inet.helpdesk.plugins.mobilerpc.data.view.TicketViewInfo;
import com.inet.helpdesk.plugins.mobilerpc.data.view.TicketViewListResponseData;
import com.inet.helpdesk.plugins.mobilerpc.handler.AbstractMobileRPCHandler;
import com.inet.http.ClientMessageException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Collects the Ticket Views Configured in iHD.
 */
public class TicketViewListHandler
    extends
    AbstractMobileRPCHandler<TicketViewListRequestData, TicketViewListResponseData>
{

    private final static String COMMAND = "mobile_getticketviewlist";

    /**
     * Creates a new instance.
     *
     * @param mobileRPCServerPlugin the server plugin
     */
    public TicketViewListHandler( MobileRPCServerPlugin mobileRPCServerPlugin )
    {
        super( mobileRPCServerPlugin );
    }

    @Override
    protected TicketViewListResponseData handleRequest( HttpServletRequest request,
                                                        TicketViewListRequestData input,
                                                        MobileRPCLocalization localization )
        throws ClientMessageException, ServerDataException
    {
        // fetch registered ticket views
        TicketViewManager manager = TicketViewManager.getInstance();
        Collection<TicketViewState> states = manager.registerTicketViews( TicketViewSessionListener.getClientID( request.getSession() ) );

        // fetch visibility states of the ticket views
        List<TicketViewVisibility> viewVisibilities = new ArrayList<TicketViewVisibility>( manager.getViewVisibilities() );
        // Ordered by the visibility list, not by the order of the registered states.
        List<TicketViewState> sortedStates = new ArrayList<TicketViewState>();

        // fetch visible ticket views in correct order
        for( TicketViewVisibility v : viewVisibilities )
        {
            if( v.isVisible() )
            {
                String viewId = v.getId();
                for( TicketViewState s : states )
                {
                    // For example, visibility ID "open" picks up "open" and "open.2" but not
                    // "opened".
                    if( s.getID().equals( viewId ) || s.getID().startsWith( viewId + "." ) )
                    {
                        sortedStates.add( s );
                    }
                }
            }
        }

        // Read the current change counter and register a listener that
        // counts further view changes.
        long lastChanged = TicketViewSessionListener.lastTicketViewChange( request.getSession() );
        // On the first call no listener exists yet, so lastChanged is 0, while later calls return
        // the listener's counter, which starts at 1, so the first reported value always differs
        // from any later one.
        TicketViewSessionListener.registerViewListener( request.getSession() );

        // Convert the ticket view state objects into smaller objects
        List<TicketViewInfo> ticketViews = new ArrayList<TicketViewInfo>();
        ArrayList<TicketViewGroupInfo> categories = new ArrayList<TicketViewGroupInfo>();
        for( TicketViewState ticketViewState : sortedStates )
        {
            TicketViewCategory category = ticketViewState.getCategory();

            // add ticket view
            ticketViews.add( new TicketViewInfo( ticketViewState ) );

            // add category
            TicketViewGroupInfo c = new TicketViewGroupInfo( category );
            // List.contains uses TicketViewGroupInfo's equals, so each category is added once and
            // in first-seen order.
            if( !categories.contains( c ) )
            {
                categories.add( c );
            }
        }

        // Create the response
        return new TicketViewListResponseData( ticketViews, categories, lastChanged );
    }

    @Override
    public String getCommand()
    {
        return COMMAND;
    }

    static final String DEFAULT_LANGUAGE = "en";

}
