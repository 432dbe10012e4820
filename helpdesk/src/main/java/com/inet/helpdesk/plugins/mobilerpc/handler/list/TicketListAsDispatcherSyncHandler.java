package com.inet.helpdesk.plugins.mobilerpc.handler.list;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.data.TicketDataConnector.GroupingParameter;
import com.inet.helpdesk.core.model.general.Sorting;
import com.inet.helpdesk.core.model.general.Sorting.SortField;
import com.inet.helpdesk.core.model.general.Sorting.SortType;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.utils.SessionUtils;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketSyncRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketSyncResponseData;
import com.inet.helpdesk.plugins.mobilerpc.handler.AbstractMobileRPCHandler;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.http.ClientMessageException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Handler to request ticket list data in sync mode for the dispatcher
 */
public class TicketListAsDispatcherSyncHandler extends AbstractMobileRPCHandler<TicketSyncRequestData, TicketSyncResponseData>
{
    /**
     * The command-Id for this handler.
     */
    public static final String COMMAND = "mobile_getticketlistasdispatchersync";

    /**
     * Generates a new instance of this class
     * 
     * @param mobileRPCServerPlugin The mobile rpc plugin
     */
    public TicketListAsDispatcherSyncHandler(MobileRPCServerPlugin mobileRPCServerPlugin)
    {
        super(mobileRPCServerPlugin);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCommand()
    {
        return COMMAND;
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.plugins.mobilerpc.handler.AbstractMobileRPCHandler#handleRequest(jakarta.servlet.http.HttpServletRequest, java.lang.Object, com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization)
     */
    @Override
    protected TicketSyncResponseData handleRequest( HttpServletRequest request, TicketSyncRequestData input, MobileRPCLocalization localization ) throws ClientMessageException, ServerDataException
    {
        int sessionId = SessionUtils.getIntSessionID( request );
        TicketDataConnector ticketDataConnector = mobileRPCServerPlugin.getTicketDataConnector();

        // Create map of all tickets to be tracked.
        int[] knownIDs = input.getKnownTicketIDs();
        // A null ID array gives an empty map, so every returned ticket counts as new and no IDs
        // are reported as removed.
        int knownIDsLen = knownIDs != null ? knownIDs.length : 0;
        Map<Integer, Integer> knownTickets = new HashMap<>( knownIDsLen );
        if( knownIDs != null && knownIDsLen > 0 )
        {
            for( int i = 0; i < knownIDsLen; ++i )
            {
                // The version array must be at least as long as the ID array, since entry i pairs
                // with ID i. A duplicate ID keeps the version of its last occurrence.
                knownTickets.put( knownIDs[i], new Integer( input.getKnownTicketVersions()[i] ) );
            }
        }

        // Fill in default values
        Sorting sorting = input.getSorting();
        if( sorting == null )
        {
            // With no sorting given, the most recently modified tickets come first.
            sorting = new Sorting( SortField.LASTMODIFIED, SortType.DESCENDING, "de" );
        }
        else
        {
            SortField sField = sorting.getSortField();
            SortType sType = sorting.getSortType();
            if( sField == null )
            {
                sField = SortField.LASTMODIFIED;
            }
            // ORIGINAL is treated like a missing type and becomes DESCENDING, so the list always
            // has a defined order.
            if( sType == null || sType == SortType.ORIGINAL )
            {
                sType = SortType.DESCENDING;
            }
            // A new Sorting is built, so the request's own object is never modified.
            sorting = new Sorting( sField, sType, sorting.getClientLanguage() );
        }

        GroupingParameter params = new GroupingParameter( input.getFirstGroupType(), input.getFirstGroupTypeId(),
                                                          input.getSecondGroupType(), input.getSecondGroupTypeId() );
        ArrayList<Ticket> tickets = ticketDataConnector.getDispatcherTicketsSync( ContextType.supporter, params,
                                                                                  sorting, input.getNumberOfTickets(),
                                                                                  knownTickets, sessionId );

        // Ids of the tickets inside the requested window.
        int ticketsInWindow[] = new int[Math.min( tickets.size(), Math.max( 0, input.getNumberOfTickets() ) )];

        // Create list of changed tickets: those having a resource id != -1
        ArrayList<Ticket> changedTickets = new ArrayList<>();

        // Preparation, collect ids for window and fill changed list
        int maxVersion = -1;
        // For example, with 30 tickets and a window of 20, the first 20 IDs go into the window. A
        // negative window size gives an empty window.
        for( int i = 0; i < tickets.size(); ++i )
        {
            Ticket t = tickets.get( i );
            if( i < ticketsInWindow.length )
            {
                ticketsInWindow[i] = t.getId();
            }
            Integer resourceId = (Integer)t.getValue( Field.TICKETDATA_RESOURCEID, Integer.class );
            // Tickets with a missing resource id or -1 are not sent in full; only their IDs can
            // appear in the window.
            if( resourceId != null && resourceId.intValue() != -1 )
            {
                changedTickets.add( t );
            }
            // This stays -1 when no tickets are returned.
            maxVersion = Math.max( maxVersion, t.getVersion() );

            // All tickets that remained from the initial map are from inactive tickets
            knownTickets.remove( Integer.valueOf( t.getId() ) );
        }
        // This must come after the loop above, because the map shrinks there to the IDs that were
        // not returned.
        int removedIDs[] = new int[knownTickets.size()];

        // Now remaining in map are ids of tickets, that left the group; the map is then not needed anymore.
        // fill removedTickets array by using the iterator
        int index = 0;
        // The order of removed IDs follows the HashMap's iteration order, which is unspecified.
        for( Integer id : knownTickets.keySet() )
        {
            removedIDs[index++] = id;
        }

        // Correct all image-context urls in changed tickets to fit to new loading method with full html pages.
        TicketListSyncHandler.correctImageContextInChangedTickets( changedTickets );

        // Now create and return response.
        TicketSyncResponseData trd = new TicketSyncResponseData();
        // The count is the full list size, not the window size.
        trd.setCount( tickets.size() );
        trd.setMaxVersion( maxVersion );
        trd.setChangedTickets( changedTickets );
        trd.setRemovedTickets( removedIDs );
        trd.setVisibleTickets( ticketsInWindow );
        return trd;
    }

}
