/*
 * Answers a dispatcher sync request in which the client sends the ids and versions of the tickets
 * it already holds, and returns only the differences. It builds an id-to-version map from the
 * request, normalizes the sort order, and fetches the current dispatcher list for a two-level
 * grouping from the ticket data connector. A single pass over the result fills the visible window
 * of ids, picks the tickets sent back in full, and tracks the highest version. The same pass
 * shrinks the known map, so that the ids left in it are reported as removed. Preview fields of the
 * tickets sent in full are then rewritten for the mobile client.
 */
package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.general.Sorting;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.utils.SessionUtils;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketSyncRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketSyncResponseData;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Handler to synchronize a list of tickets as a dispatcher
 */
public class TicketListAsDispatcherSyncHandler
    extends AbstractMobileRPCHandler<TicketSyncRequestData, TicketSyncResponseData>
{
    /** The command to retrieve the ticket list as a dispatcher */
    public static final String COMMAND = "mobile_getticketlistasdispatchersync";

    /**
     * Constructor
     *
     * @param mobileRPCServerPlugin the plugin
     */
    public TicketListAsDispatcherSyncHandler( MobileRPCServerPlugin mobileRPCServerPlugin )
    {
        super( mobileRPCServerPlugin );
    }

    /**
     * Returns the command handled by this handler
     *
     * @return the command
     */
    public String getCommand()
    {
        return COMMAND;
    }

    /**
     * Handle a ticket sync request as a dispatcher
     *
     * @throws ClientMessageException in case of wrong parameters or permission checks
     * @throws ServerDataException in case of server errors, e.g. database
     */
    @Override
    protected TicketSyncResponseData handleRequest( HttpServletRequest request, TicketSyncRequestData input,
                                                    MobileRPCLocalization localization )
        throws ClientMessageException, ServerDataException
    {
        int sessionId = SessionUtils.getIntSessionID( request );
        TicketDataConnector ticketDataConnector = mobileRPCServerPlugin.getTicketDataConnector();
        // The known ids and versions are parallel arrays: the version at index i belongs to the id
        // at index i. A null or empty id array yields an empty map, and a repeated id keeps the
        // version of its last occurrence.
        int[] knownIDs = input.getKnownTicketIDs();
        int knownIDsLen = knownIDs != null ? knownIDs.length : 0;
        Map<Integer, Integer> knownTickets = new HashMap<Integer, Integer>( knownIDsLen );
        if( knownIDs != null && knownIDsLen > 0 )
        {
            for( int i = 0; i < knownIDsLen; i++ )
            {
                knownTickets.put( knownIDs[i], new Integer( input.getKnownTicketVersions()[i] ) );
            }
        }

        // ensure sort settings are set
        Sorting sorting = input.getSorting();
        // Same defaults as elsewhere: no settings give last-modified descending with "de". A
        // missing field becomes last modified, and a missing or ORIGINAL type becomes descending,
        // in a newly built Sorting.
        if( sorting == null )
        {
            sorting = new Sorting( Sorting.SortField.LASTMODIFIED, Sorting.SortType.DESCENDING, "de" );
        }
        else
        {
            Sorting.SortField sField = sorting.getSortField();
            Sorting.SortType sType = sorting.getSortType();
            if( sField == null )
            {
                sField = Sorting.SortField.LASTMODIFIED;
            }
            if( sType == null || sType == Sorting.SortType.ORIGINAL )
            {
                sType = Sorting.SortType.DESCENDING;
            }
            sorting = new Sorting( sField, sType, sorting.getClientLanguage() );
        }

        // get tickets
        TicketDataConnector.GroupingParameter params =
            new TicketDataConnector.GroupingParameter( input.getFirstGroupType(), input.getFirstGroupTypeId(),
                                                       input.getSecondGroupType(), input.getSecondGroupTypeId() );
        // The known map is handed to the connector before it is reduced below, so the connector
        // receives every id the client reported.
        ArrayList<Ticket> tickets =
            ticketDataConnector.getDispatcherTicketsSync( ContextType.supporter, params, sorting,
                                                          input.getNumberOfTickets(), knownTickets, sessionId );

        // list of ticket id's in response
        int[] ticketsInWindow = new int[Math.min( tickets.size(), input.getNumberOfTickets() )];
        // list of new and modified tickets
        ArrayList<Ticket> changedTickets = new ArrayList<Ticket>();
        int maxVersion = -1;
        for( int i = 0; i < tickets.size(); i++ )
        {
            Ticket t = tickets.get( i );
            if( i < ticketsInWindow.length )
            {
                ticketsInWindow[i] = t.getId();
            }
            // calculate stats
            Integer resourceId = (Integer)t.getValue( Field.TICKETDATA_RESOURCEID, Integer.class );
            // Only tickets whose resource id field is present and not -1 are sent back in full.
            // All other tickets count only toward the window, the maximum version and the total.
            if( resourceId != null && resourceId != -1 )
            {
                changedTickets.add( t );
            }
            // maxVersion starts at -1 and stays -1 when the connector returns no tickets.
            maxVersion = Math.max( maxVersion, t.getVersion() );
            // reduce knownTickets to deleted
            knownTickets.remove( t.getId() );
        }
        // all known tickets whose ids are not in tickets need to be marked as deleted
        int[] removedIDs = new int[knownTickets.size()];
        int index = 0;
        // The order of removedIDs follows HashMap iteration, not the sort order of the list.
        for( Integer id : knownTickets.keySet() )
        {
            removedIDs[index++] = id;
        }
        // add images context
        for( Ticket t : changedTickets )
        {
            // Only the first preview field of each fully sent ticket is handled. Quoted
            // "/Attachments_" and "/Attachments/" paths are rewritten to "images/Attachments_" and
            // "../Attachments/", HTML content is inlined afterwards, and the result is stored
            // JSON-encoded.
            for( DataField field : t.getData() )
            {
                if( field.getField() == Field.TICKETDATA_PREVIEW )
                {
                    String content = field.getValue( String.class );
                    if( content != null )
                    {
                        content = content.replace( "\"/Attachments_", "\"images/Attachments_" );
                        content = content.replace( "\"/Attachments/", "\"../Attachments/" );
                        if( t.isHtmlContent() )
                        {
                            content = HtmlConverter.html2inlinedHtml( content, false );
                        }
                        field.setJsonValue( new Json().toJson( content ) );
                    }
                    break;
                }
            }
        }
        TicketSyncResponseData trd = new TicketSyncResponseData();
        // The count is the size of the whole returned list, which can be larger than the visible
        // window.
        trd.setCount( tickets.size() );
        trd.setMaxVersion( maxVersion );
        trd.setChangedTickets( changedTickets );
        trd.setRemovedTickets( removedIDs );
        trd.setVisibleTickets( ticketsInWindow );

        return trd;
    }
}
