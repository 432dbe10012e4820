package com.inet.helpdesk.plugins.mobilerpc.handler.list;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.data.TicketDataConnector.GroupingParameter;
import com.inet.helpdesk.core.data.TicketDataConnector.SearchResultInfo;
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
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Handler to request ticket list data in sync mode
 */
public class TicketListSyncHandler extends AbstractMobileRPCHandler<TicketSyncRequestData, TicketSyncResponseData>
{
    /**
     * The command-Id for this handler.
     */
    public static final String COMMAND = "mobile_getticketlistsync";

    /**
     * Generates a new instance of this class
     * 
     * @param mobileRPCServerPlugin The mobile rpc plugin
     */
    public TicketListSyncHandler(MobileRPCServerPlugin mobileRPCServerPlugin)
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
        int searchID = input.getSearchId();
        SearchResultInfo resultInfo = null;
        TicketDataConnector ticketDataConnector = mobileRPCServerPlugin.getTicketDataConnector();

        // Create map of all tickets to be tracked.
        Map<Integer, Integer> knownTickets = createMapOfKnownTicketsToTheirVersionNumbers( input.getKnownTicketIDs(), input.getKnownTicketVersions() );
        Sorting sorting = prepareSorting( input.getSorting() );
        String searchQuery = input.getSearchQuery();
        ArrayList<Ticket> tickets = null;
        // A null or empty query means no search, so the list is built from the grouping
        // parameters.
        if( searchQuery == null || searchQuery.length() <= 0 )
        {
            // No search is running, so return the list by group parameters.
            GroupingParameter params = new GroupingParameter( input.getFirstGroupType(), input.getFirstGroupTypeId(),
                                                              input.getSecondGroupType(), input.getSecondGroupTypeId() );
            tickets = ticketDataConnector.getTicketsSync( ContextType.supporter, params, sorting, input.getNumberOfTickets(), knownTickets, mobileRPCServerPlugin.isOnlyMyResources( request ) );
        }
        else
        {
            // Wildcards are added only when the request is not flagged as a new search. Otherwise
            // the query is used as sent.
            if( !input.isNewSearch() )
            {
                // add wildcards to the search terms
                searchQuery = prepareSearchQuery( searchQuery );
            }
            // New search to be started?
            if( searchID == -1 || input.isRestartSearch() )
            {
                // Use the session id as search id for a new search
                if( searchID == -1 )
                {
                    // The session's integer ID serves as the search id, so one session reuses one
                    // search slot.
                    searchID = SessionUtils.getIntSessionID( request );
                }
                synchronized( request.getSession().getId() )
                {
                    searchID = ticketDataConnector.executeSearch( searchID, 0, searchQuery, true, true, true, false,
                                                                  false, true, null, -1, -1, null, null, null );
                }
            }
            // -1 means no search result exists, so the response holds no tickets.
            if( searchID == -1 )
            {
                tickets = new ArrayList<>();
            }
            else
            {
                // maximum number of search results
                int maxSize = 5000;
                // At most 5000 results are taken from the search.
                resultInfo = ticketDataConnector.getSearchedTicketsSync( ContextType.supporter, UserManager.getInstance().getCurrentUserAccount(), searchID, null, maxSize, sorting, knownTickets, input.getNumberOfTickets(), null );
                tickets = resultInfo.getTickets();
            }
        }

        // Ids of the tickets inside the requested window.
        int ticketsInWindow[] = new int[Math.min( tickets.size(), Math.max( 0, input.getNumberOfTickets() ) )];

        // Create list of changed tickets: those having a resource id != -1
        ArrayList<Ticket> changedTickets = new ArrayList<>();

        // Preparation, collect ids for window and fill changed list
        int maxVersion = -1;
        for( int i = 0; i < tickets.size(); ++i )
        {
            Ticket t = tickets.get( i );
            if( i < ticketsInWindow.length )
            {
                ticketsInWindow[i] = t.getId();
            }
            Integer resourceId = (Integer)t.getValue( Field.TICKETDATA_RESOURCEID, Integer.class );
            if( resourceId != null && resourceId.intValue() != -1 )
            {
                changedTickets.add( t );
            }
            maxVersion = Math.max( maxVersion, t.getVersion() );

            // All tickets that remained from the initial map are from inactive tickets
            knownTickets.remove( Integer.valueOf( t.getId() ) );
        }
        int removedIDs[] = new int[knownTickets.size()];

        // Now remaining in map are ids of tickets, that left the group; the map is then not needed anymore.
        // fill removedTickets array by using the iterator
        int index = 0;
        for( Integer id : knownTickets.keySet() )
        {
            removedIDs[index++] = id;
        }

        // Correct all image-context urls in changed tickets to fit to new loading method with full html pages.
        correctImageContextInChangedTickets( changedTickets );

        // Now create and return response.
        TicketSyncResponseData trd = new TicketSyncResponseData();
        // In search mode the count is the search's total result count, not the number of tickets
        // in this list.
        trd.setCount( resultInfo != null ? resultInfo.getResultCount() : tickets.size() );
        trd.setMaxVersion( maxVersion );
        // The search id is returned so the client can send it back and reuse the search instead of
        // starting a new one.
        trd.setSearchId( searchID );
        trd.setChangedTickets( changedTickets );
        trd.setRemovedTickets( removedIDs );
        trd.setVisibleTickets( ticketsInWindow );
        return trd;
    }

    /**
     * Check the given Sorting object and set default values if null.
     * 
     * @param sorting the given sorting
     * @return the sorting with filled up values.
     */
    public static Sorting prepareSorting( Sorting sorting )
    {
        // Fill in default values
        if( sorting == null )
        {
            // This default is shared with the dispatcher handler: newest modified tickets first,
            // with client language "de".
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
            // ORIGINAL is replaced by DESCENDING, the same as a missing type.
            if( sType == null || sType == SortType.ORIGINAL )
            {
                sType = SortType.DESCENDING;
            }
            sorting = new Sorting( sField, sType, sorting.getClientLanguage() );
        }
        return sorting;
    }

    /**
     * Surrounds each term of the search query with wildcards, unless the query already contains a wildcard.
     * Quoted phrases are kept as one term.
     *
     * @param searchQuery the search query
     * @return the query with wildcards
     */
    static String prepareSearchQuery( String searchQuery )
    {
        // A query that already contains any '*' is returned unchanged, so the user's own wildcards
        // are kept.
        if( searchQuery.indexOf( '*' ) == -1 )
        {
            boolean inQuote = false;
            boolean inTerm = false;
            StringBuilder b = new StringBuilder();
            for( int i = 0; i < searchQuery.length(); ++i )
            {
                char c = searchQuery.charAt( i );
                // Quote characters are copied. They fall through to the append below when opening
                // and are appended directly when closing.
                if( c == '"' )
                {
                    if( inQuote )
                    {
                        inQuote = false;
                        inTerm = false;
                        b.append( c );
                    }
                    else
                    {
                        inQuote = true;
                        inTerm = true;
                    }
                }
                else
                {
                    if( Character.isWhitespace( c ) )
                    {
                        // Outside a quote, whitespace closes the term with '*'. Inside a quote,
                        // the space is kept and the phrase continues. Repeated or leading
                        // whitespace adds nothing.
                        if( inTerm )
                        {
                            if( !inQuote )
                            {
                                inTerm = false;
                                b.append( '*' );
                            }
                            b.append( ' ' );
                        }
                        continue;
                    }
                    if( !inTerm )
                    {
                        inTerm = true;
                        b.append( '*' );
                    }
                }

                // Example: foo  bar becomes *foo* *bar*, and "big cat" x becomes "big cat" *x*.
                if( inTerm )
                {
                    b.append( c );
                }
            }
            // A term still open at the end is closed, except inside an unclosed quote, which is
            // left without a wildcard.
            if( inTerm && !inQuote )
            {
                b.append( '*' );
            }
            searchQuery = b.toString();
        }
        return searchQuery;
    }

    /**
     * Creates a map for the two int arrays.
     * 
     * @param knownIDs array of known ticket-ids
     * @param knownTicketVersions array of version-numbers of the tickets
     * @return map for both containing data.
     */
    public static Map<Integer, Integer> createMapOfKnownTicketsToTheirVersionNumbers( int[] knownIDs, int[] knownTicketVersions )
    {
        int knownIDsLen = knownIDs != null ? knownIDs.length : 0;
        Map<Integer, Integer> knownTickets = new HashMap<>( knownIDsLen );
        if( knownIDs != null && knownIDsLen > 0 )
        {
            for( int i = 0; i < knownIDsLen; ++i )
            {
                // Every position needs a matching version entry. For a duplicate ID, the later
                // position's version wins.
                knownTickets.put( knownIDs[i], new Integer( knownTicketVersions[i] ) );
            }
        }
        return knownTickets;
    }

    /**
     * Adjusts the context of image and attachment urls in the preview content of the given tickets
     * to fit the mobile view.
     *
     * @param changedTickets the tickets to search for images.
     */
    static void correctImageContextInChangedTickets( ArrayList<Ticket> changedTickets )
    {
        // The dispatcher handler also calls this, so changes here affect both responses.
        for( Ticket t : changedTickets )
        {
            for( DataField field : t.getData() )
            {
                // Only the preview field is rewritten, and only when its value is not null.
                if( field.getField() == Field.TICKETDATA_PREVIEW )
                {
                    // adjust the url context if it is preceded by a quotation mark
                    String content = (String)field.getValue( String.class );
                    if( content != null )
                    {
                        // Only URLs directly after a double quote are matched. Neither pattern can
                        // match the output of the other replacement, so the order of the two is
                        // free.
                        content = content.replace( "\"/Attachments_", "\"images/Attachments_" );
                        content = content.replace( "\"Attachments/", "\"../Attachments/" );
                        // Correct html to fit the new full mode.
                        if( t.isHtmlContent() )
                        {
                            // Inlining runs after the URL rewrite, so it sees the adjusted paths.
                            content = HtmlConverter.html2inlinedHtml( content, false );
                        }
                        // Correct field
                        field.setJsonValue( new Json().toJson( content ) );
                    }
                }
            }
        }
    }

}
