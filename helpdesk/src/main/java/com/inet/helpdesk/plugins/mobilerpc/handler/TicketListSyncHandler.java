/*
 * Answers a ticket sync request for supporters, over either a grouped list or a full-text search,
 * and returns only the differences to what the client already holds. The request's known ids and
 * versions become a map, and the sort order is normalized. Depending on the query, the connector
 * either runs or continues a search and syncs its results, or syncs the grouped list. One pass
 * over the tickets fills the visible window, picks the tickets sent in full, tracks the highest
 * version and reduces the known map to the ids the client should drop. Package-visible static
 * helpers carry the normalization, query rewriting, map building and preview rewriting.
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
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Handler to return a list of tickets
 */
public class TicketListSyncHandler extends AbstractMobileRPCHandler<TicketSyncRequestData, TicketSyncResponseData> {

    /**
     * The command to retrieve the ticket list
     */
    public static final String COMMAND = "mobile_getticketlistsync";

    /**
     * Constructor
     *
     * @param mobileRPCServerPlugin the plugin
     */
    public TicketListSyncHandler( MobileRPCServerPlugin mobileRPCServerPlugin ) {
        super( mobileRPCServerPlugin );
    }

    /**
     * Returns the command handled by this handler
     *
     * @return the command
     */
    public String getCommand() {
        return COMMAND;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected TicketSyncResponseData handleRequest( HttpServletRequest request, TicketSyncRequestData input,
                                                    MobileRPCLocalization localization )
        throws ClientMessageException, ServerDataException
    {
        // A search id of -1 means the client has no search yet.
        int searchID = input.getSearchId();
        // resultInfo stays null unless a search result was read, and this decides below which
        // count is reported.
        TicketDataConnector.SearchResultInfo resultInfo = null;

        TicketDataConnector ticketDataConnector = mobileRPCServerPlugin.getTicketDataConnector();

        Sorting sorting;
        String searchQuery;
        ArrayList<Ticket> tickets;
        Map<Integer, Integer> knownTickets =
            createMapOfKnownTicketsToTheirVersionNumbers( input.getKnownTicketIDs(), input.getKnownTicketVersions() );
        sorting = prepareSorting( input.getSorting() );
        searchQuery = input.getSearchQuery();

        if( searchQuery != null && searchQuery.length() > 0 ) {
            // The query is rewritten into wildcard form only when the request is not flagged as a
            // new search; a new search goes to executeSearch exactly as sent.
            if( !input.isNewSearch() ) {
                searchQuery = prepareSearchQuery( searchQuery );
            }
            // Without a search id, the integer session id seeds the search and is replaced by the
            // id that executeSearch returns. When restartSearch is set, an existing id is run
            // again with the current query.
            if( searchID == -1 || input.isRestartSearch() ) {
                if( searchID == -1 ) {
                    searchID = SessionUtils.getIntSessionID( request );
                }
                synchronized( request.getSession().getId() )
                {
                    searchID = ticketDataConnector.executeSearch( searchID, 0, searchQuery, true,
                                                                  true, true, false, false, true, null, -1, -1, null,
                                                                  null, null,
                                                                  mobileRPCServerPlugin.isOnlyMyResources( request ) );
                }
            }
            // If executeSearch returned -1, the sync works on an empty list, so every known ticket
            // is reported as removed.
            if( searchID == -1 ) {
                tickets = new ArrayList<>();
            } else {
                // The known map reaches the connector before it is reduced below, so the connector
                // receives every id the client reported.
                resultInfo =
                    ticketDataConnector.getSearchedTicketsSync( ContextType.supporter,
                                                                UserManager.getInstance().getCurrentUserAccount(),
                                                                searchID, null, 5000, sorting, knownTickets,
                                                                input.getNumberOfTickets(), null );
                tickets = resultInfo.getTickets();
            }
        } else {
            // get tickets
            TicketDataConnector.GroupingParameter params =
                new TicketDataConnector.GroupingParameter( input.getFirstGroupType(), input.getFirstGroupTypeId(),
                                                           input.getSecondGroupType(), input.getSecondGroupTypeId() );
            // The grouped sync also receives the full known map and the requested count.
            tickets = ticketDataConnector.getTicketsSync( ContextType.supporter, params, sorting,
                                                          input.getNumberOfTickets(), knownTickets,
                                                          mobileRPCServerPlugin.isOnlyMyResources( request ) );
        }

        // list of ticket id's in response
        int[] ticketsInWindow =
            new int[Math.min( tickets.size(), Math.max( 0, input.getNumberOfTickets() ) )];
        // list of new and modified tickets
        ArrayList<Ticket> changedTickets = new ArrayList<>();
        int maxVersion = -1;
        for( int i = 0; i < tickets.size(); i++ ) {
            Ticket t = tickets.get( i );
            if( i < ticketsInWindow.length ) {
                ticketsInWindow[i] = t.getId();
            }
            // calculate stats
            Integer resourceId = (Integer) t.getValue( Field.TICKETDATA_RESOURCEID, Integer.class );
            // Only tickets whose resource id field is present and not -1 are sent back in full.
            // The others count only toward the window, the maximum version and the total.
            if( resourceId != null && resourceId != -1 ) {
                changedTickets.add( t );
            }
            // maxVersion starts at -1 and stays -1 for an empty list.
            maxVersion = Math.max( maxVersion, t.getVersion() );
            // reduce knownTickets to deleted
            knownTickets.remove( t.getId() );
        }
        // all known tickets whose ids are not in tickets need to be marked as deleted
        int[] removedIDs = new int[knownTickets.size()];
        int index = 0;
        // The order of removedIDs follows HashMap iteration, not the sort order.
        for( Integer id : knownTickets.keySet() ) {
            removedIDs[index++] = id;
        }
        // add images context
        correctImageContextInChangedTickets( changedTickets );
        TicketSyncResponseData trd = new TicketSyncResponseData();
        // For a search, the count comes from the search result info rather than from the length of
        // the returned list.
        trd.setCount( resultInfo != null ? resultInfo.getResultCount() : tickets.size() );
        trd.setMaxVersion( maxVersion );
        trd.setSearchId( searchID );
        trd.setChangedTickets( changedTickets );
        trd.setRemovedTickets( removedIDs );
        trd.setVisibleTickets( ticketsInWindow );
        return trd;
    }

    /**
     * Always returns a new Sorting. A null input gives last modified, descending, with client
     * language "de". Otherwise a missing field becomes last modified and a missing or ORIGINAL
     * type becomes descending, while the given client language is kept.
     */
    static Sorting prepareSorting( Sorting sorting )
    {
        if( sorting == null ) {
            sorting = new Sorting( Sorting.SortField.LASTMODIFIED, Sorting.SortType.DESCENDING, "de" );
        } else {
            Sorting.SortField sField = sorting.getSortField();
            Sorting.SortType sType = sorting.getSortType();
            if( sField == null ) {
                sField = Sorting.SortField.LASTMODIFIED;
            }
            if( sType == null || sType == Sorting.SortType.ORIGINAL ) {
                sType = Sorting.SortType.DESCENDING;
            }
            sorting = new Sorting( sField, sType, sorting.getClientLanguage() );
        }
        return sorting;
    }

    /**
     * Transform an user search query without wildcards into a simple like comparison by surrounding each unquoted term with *
     *
     * @param query the user query to modify
     * @return the transformed query
     */
    static String prepareSearchQuery( String query )
    {
        // A query that already contains '*' is returned unchanged. For example, foo  bar becomes
        // *foo* *bar*, "a b" c becomes "a b" *c*, and an unclosed "a b stays "a b.
        if( query.indexOf( '*' ) == -1 ) {
            // transform to simple like search
            boolean inQuote = false;
            boolean inTerm = false;
            StringBuilder b = new StringBuilder();
            for( int i = 0; i < query.length(); i++ ) {
                char c = query.charAt( i );
                // An opening quote starts a term without a leading '*' and is appended by the
                // inTerm check below. A closing quote is appended here and ends the term, so no
                // '*' follows it.
                if( c == '"' ) {
                    if( inQuote ) {
                        inQuote = false;
                        inTerm = false;
                        b.append( c );
                    } else {
                        inQuote = true;
                        inTerm = true;
                    }
                } else if( Character.isWhitespace( c ) ) {
                    // Whitespace outside a term is dropped, which removes leading spaces and
                    // collapses runs of spaces. After an unquoted word, the word is closed with
                    // '*' before the single space. Inside quotes, each whitespace character is
                    // kept as a space.
                    if( inTerm ) {
                        if( !inQuote ) {
                            inTerm = false;
                            b.append( '*' ); // terminate term
                        }
                        b.append( ' ' );
                    }
                    continue;
                } else if( !inTerm ) {
                    inTerm = true;
                    b.append( '*' ); // start term
                }
                if( inTerm ) {
                    b.append( c );
                }
            }
            // Only an open unquoted word gets a closing '*' at the end; an unclosed quote is left
            // open.
            if( inTerm && !inQuote ) {
                b.append( '*' ); // terminate term
            }
            query = b.toString();
        }
        return query;
    }

    /**
     * @param knownIDs tickets already known
     * @param knownTicketVersions version of the tickets
     * @return map of ID to version
     */
    static Map<Integer, Integer> createMapOfKnownTicketsToTheirVersionNumbers(
                                                                               int[] knownIDs,
                                                                               int[] knownTicketVersions )
    {
        // The versions array is read at the same index as the ids, so the version at i belongs to
        // the id at i. A null or empty id array gives an empty map, and a repeated id keeps its
        // last version.
        int knownIDsLen = knownIDs != null ? knownIDs.length : 0;
        Map<Integer, Integer> knownTickets = new HashMap<>( knownIDsLen );
        if( knownIDs != null && knownIDsLen > 0 ) {
            for( int i = 0; i < knownIDsLen; i++ ) {
                knownTickets.put( knownIDs[i], Integer.valueOf( knownTicketVersions[i] ) );
            }
        }
        return knownTickets;
    }

    /**
     * Rewrites only the first TICKETDATA_PREVIEW field of each given ticket in place; a null
     * preview is left untouched and still ends the scan for that ticket.
     */
    static void correctImageContextInChangedTickets( ArrayList<Ticket> changedTickets )
    {
        for( Ticket t : changedTickets ) {
            for( DataField field : t.getData() ) {
                if( field.getField() == Field.TICKETDATA_PREVIEW ) {
                    String content = field.getValue( String.class );
                    if( content != null ) {
                        // Only paths directly after a double quote are rewritten: "/Attachments_x"
                        // becomes "images/Attachments_x" and "/Attachments/x" becomes
                        // "../Attachments/x". Both replacements run before HTML inlining, so the
                        // converter sees the adjusted paths.
                        content = content.replace( "\"/Attachments_", "\"images/Attachments_" );
                        content = content.replace( "\"/Attachments/", "\"../Attachments/" );
                        if( t.isHtmlContent() ) {
                            content = HtmlConverter.html2inlinedHtml( content, false );
                        }
                        // The field value is replaced by the JSON-encoded string, which changes
                        // the ticket objects that the caller puts into its response.
                        field.setJsonValue( new Json().toJson( content ) );
                    }
                    break;
                }
            }
        }
    }
}
