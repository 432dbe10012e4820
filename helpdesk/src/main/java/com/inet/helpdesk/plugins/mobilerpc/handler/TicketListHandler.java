/*
 * Returns one page of tickets for a supporter, taken either from the grouped ticket list or from a
 * full-text search. With an empty query, the connector lists tickets for two grouping levels after
 * the client's last ticket id. Otherwise a query without '*' is first rewritten into wildcard
 * terms. A search is run when the client has no search id yet or asks for a restart, and the page
 * is read from that search. The search id goes back to the client so that later calls can page
 * through the same search. Previews of all returned tickets are rewritten for the mobile client.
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
import com.inet.helpdesk.plugins.mobilerpc.data.TicketRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketResponseData;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;

import java.util.ArrayList;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Handler to return a list of tickets
 * 
 * @deprecated
 */
@Deprecated
public class TicketListHandler
    extends AbstractMobileRPCHandler<TicketRequestData, TicketResponseData>
{

    /**
     * The command to retrieve the ticket list
     */
    public static final String COMMAND = "mobile_getticketlist";

    /**
     * Constructor
     *
     * @param mobileRPCServerPlugin the plugin
     */
    public TicketListHandler( MobileRPCServerPlugin mobileRPCServerPlugin )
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
     * {@inheritDoc}
     */
    @Override
    protected TicketResponseData handleRequest( HttpServletRequest request, TicketRequestData input,
                                                MobileRPCLocalization localization )
        throws ClientMessageException, ServerDataException
    {
        int searchID = input.getSearchId();

        TicketDataConnector ticketDataConnector = mobileRPCServerPlugin.getTicketDataConnector();

        // ensure soring settings are set
        Sorting sorting = input.getSorting();
        // With no sort settings the default is last modified, descending, with "de" as client
        // language. A missing field becomes last modified, and a missing or ORIGINAL type becomes
        // descending; a new Sorting is always built.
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

        ArrayList<Ticket> tickets;

        // search or dispatcher
        String searchQuery = input.getSearchQuery();
        if( searchQuery == null || searchQuery.length() <= 0 )
        {
            tickets = ticketDataConnector.getTickets( ContextType.supporter, input.getFirstGroupType(),
                                                      input.getFirstGroupTypeId(), input.getSecondGroupType(),
                                                      input.getSecondGroupTypeId(), input.getLastTicketId(), sorting,
                                                      input.getNumberOfTickets(),
                                                      mobileRPCServerPlugin.isOnlyMyResources( request ) );
        }
        else
        {
            // Queries that already contain '*' are used as typed. Otherwise each unquoted word is
            // wrapped in '*', while quoted phrases keep their quotes and inner spaces. For
            // example, foo  bar becomes *foo* *bar*, and "a b" c becomes "a b" *c*.
            if( searchQuery.indexOf( '*' ) == -1 )
            {
                // transform to simple like search
                boolean inQuote = false;
                boolean inTerm = false;
                StringBuilder b = new StringBuilder();
                for( int i = 0; i < searchQuery.length(); i++ )
                {
                    char c = searchQuery.charAt( i );
                    // An opening quote starts a term without a leading '*' and is appended by the
                    // inTerm check at the end of the loop. A closing quote is appended here and
                    // ends the term, so no '*' follows it.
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
                    else if( Character.isWhitespace( c ) )
                    {
                        // Whitespace outside a term is dropped, so leading spaces vanish and runs
                        // of spaces collapse to one. After an unquoted word, whitespace first
                        // closes the word with '*'. Inside quotes, each whitespace character is
                        // kept as a space and the term continues.
                        if( !inTerm )
                        {
                            continue;
                        }
                        if( !inQuote )
                        {
                            b.append( '*' ); // terminate term
                            inTerm = false;
                        }
                        b.append( ' ' );
                        continue;
                    }
                    else if( !inTerm )
                    {
                        inTerm = true;
                        b.append( '*' ); // start term
                    }
                    if( inTerm )
                    {
                        b.append( c );
                    }
                }
                // A word still open at the end gets its closing '*'. An unclosed quote gets
                // nothing, so "a b stays "a b.
                if( inTerm && !inQuote )
                {
                    b.append( '*' ); // terminate term
                }
                searchQuery = b.toString();
            }

            // A search id of -1 means the client has no search yet. It is seeded with the integer
            // session id and then replaced by the id that executeSearch returns. When
            // restartSearch is set, an existing id is run again with the current query.
            if( searchID == -1 || input.isRestartSearch() )
            {
                if( searchID == -1 )
                {
                    searchID = SessionUtils.getIntSessionID( request );
                }
                synchronized( request.getSession().getId() )
                {
                    searchID = ticketDataConnector.executeSearch( searchID, 0, searchQuery, true, true, true, true,
                                                                  true, true, null, -1, -1, null, null, null,
                                                                  mobileRPCServerPlugin.isOnlyMyResources( request ) );
                }
            }
            // If executeSearch returned -1, the response carries an empty list and search id -1.
            if( searchID == -1 )
            {
                // no search executed so no tickets
                tickets = new ArrayList<Ticket>();
            }
            else
            {
                // The page is cut from the search results by the client's last ticket id and the
                // requested count, using the same sorting as the grouped list.
                tickets = ticketDataConnector.getSearchedTickets( ContextType.supporter, searchID, sorting,
                                                                  input.getLastTicketId(), input.getNumberOfTickets() );
            }
        }

        TicketResponseData trd = new TicketResponseData();
        trd.setSearchId( searchID );
        // add images context to ticket content
        if( tickets != null )
        {
            for( Ticket t : tickets )
            {
                for( DataField field : t.getData() )
                {
                    // Only the first preview field of each ticket is handled. Paths that follow a
                    // double quote are rewritten ("/Attachments_x" becomes "images/Attachments_x",
                    // and "/Attachments/x" becomes "../Attachments/x") before HTML inlining, and
                    // the result is stored JSON-encoded.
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
        }

        trd.setTicketList( tickets );
        return trd;
    }
}
