/*
 * Answers an end-user ticket list sync request by first checking the client's sorting against the
 * sortable end-user fields, then loading tickets from a search (starting one when needed) or from
 * the selected grouping. The loaded tickets are compared with the ticket ids the client already
 * knows. Tickets with a resource id other than -1 are sent back as changed, with an owner guid,
 * permissions info and a plain-text preview built by patchTicketContent. Known ids that no longer
 * appear are reported as removed. Field and sort config are returned only on the first request or
 * when the sorting had to be corrected, and the current time is then stored as the user's last
 * sync value.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.general.Sorting;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.core.utils.SessionUtils;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketSyncRequestData;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketSyncResponseData;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handler for the web_getticketlistsync method.
 *
 */
public class TicketListSyncHandler extends AbstractTicketListHandler<TicketSyncRequestData, TicketSyncResponseData>
{
    /** Method name sync ticket list. */
    public static final String COMMAND = "web_getticketlistsync";

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return COMMAND;
    }

    // ---------------------- protected ----------------------

    /**
     * {@inheritDoc}
     */
    @Override
    protected TicketSyncResponseData handleRequest( HttpServletRequest request,
                                                    HttpServletResponse response,
                                                    TicketSyncRequestData input,
                                                    UserAccount currentUser )
            throws ClientMessageException, ServerDataException
    {
        // Becomes true when the client's sort field or sort type had to be replaced, so the
        // response carries field and sort config again, as it does on an initial request.
        boolean updateConfig = false;
        // -1 means no search has been started yet; executeSearch may replace it with a new id,
        // which is returned to the client for later calls.
        int searchID = input.getSearchId();

        TicketDataConnector.SearchResultInfo resultInfo = null;
        TicketDataConnector ticketDataConnector = ServerPluginManager.getInstance().getSingleInstance( TicketDataConnector.class );

        // A null array marks the initial request, while an empty array counts as a later sync with
        // nothing known.
        int[] knownIDs = input.getKnownTicketIDs();
        int knownIDsLen = knownIDs != null ? knownIDs.length : 0;
        int[] groupIds = input.getGroupIds();

        // Create hashmap of already known tickets.
        Map<Integer, Integer> knownTickets = new HashMap<>( knownIDsLen );
        if (knownIDs != null && knownIDsLen > 0)
        {
            for (int i = 0; i < knownIDsLen; i++)
            {
                // Versions are read by the same index as the ids, so the version array must be at
                // least as long as the id array. The map is handed to the sync calls, and its keys
                // are later used to find removed tickets.
                knownTickets.put( knownIDs[i], input.getKnownTicketVersions()[i] );
            }
        }

        // Check for initial request (no known tickets given)
        boolean initialRequest = (knownIDs == null);

        // Get support fields.
        ServerValuesConnector serverValuesConnector = ServerPluginManager.getInstance().getSingleInstance(
                ServerValuesConnector.class );
        Field[] displayableTicketFields = serverValuesConnector.getDisplayableTicketFields( ContextType.enduser );
        List<Sorting.TranslatedSortField> sortConfig = serverValuesConnector.getSortableFields( ContextType.enduser, displayableTicketFields );

        // Get a fallback sort field using heuristics.
        Sorting.SortField fallBackSortField = null;
        // LASTMODIFIED wins as soon as it is seen, while TICKETID is only kept as long as
        // LASTMODIFIED does not follow. For sortable fields [TICKETID, SUBJECT, LASTMODIFIED] the
        // fallback is LASTMODIFIED.
        for (Sorting.TranslatedSortField tsf : sortConfig)
        {
            if (tsf.getSortField() == Sorting.SortField.LASTMODIFIED)
            {
                fallBackSortField = Sorting.SortField.LASTMODIFIED;
                break;
            }
            if (tsf.getSortField() == Sorting.SortField.TICKETID)
            {
                fallBackSortField = Sorting.SortField.TICKETID;
            }
        }

        if (fallBackSortField == null)
        {
            // If neither field is sortable, the first sortable field is used, which requires
            // sortConfig to be non-empty.
            fallBackSortField = sortConfig.get( 0 ).getSortField();
        }

        // Convert and sanitize sort config.
        Sorting sorting = input.getSorting();
        if (sorting == null)
        {
            // Without client sorting the fallback field is sorted descending, using the language
            // of the thread's client locale.
            sorting = new Sorting( fallBackSortField, Sorting.SortType.DESCENDING, ClientLocale.getThreadLocale().getLanguage() );
        }
        else
        {
            // The group-by-last-sync value is kept so that it can be copied into the rebuilt
            // Sorting below.
            long groupByLastSync = sorting.getGroupByLastSync();
            Sorting.SortField sField = sorting.getSortField();
            Sorting.SortType sType = sorting.getSortType();
            if (sField != null)
            {
                boolean fieldAvailable = false;
                // The requested field is kept only if it appears in sortConfig. Otherwise the
                // field and the type are both dropped, so the type also falls back to DESCENDING.
                for (Sorting.TranslatedSortField tsf : sortConfig)
                {
                    if (tsf.getSortField() == sField)
                    {
                        fieldAvailable = true;
                        break;
                    }
                }
                if (!fieldAvailable)
                {
                    sField = null;
                    sType = null;
                }
            }
            if (sField == null)
            {
                sField = fallBackSortField;
                updateConfig = true;
            }

            // ORIGINAL is treated like a missing sort type.
            if (sType == null || sType == Sorting.SortType.ORIGINAL)
            {
                sType = Sorting.SortType.DESCENDING;
                updateConfig = true;
            }

            sorting = new Sorting( sField, sType, sorting.getClientLanguage() );
            sorting.setGroupByLastSync( groupByLastSync );
        }

        String searchQuery = input.getSearchQuery();
        ArrayList<Ticket> tickets;
        if (searchQuery != null && searchQuery.length() > 0)
        {
            // Unquoted terms get '*' wildcards unless the query already contains a '*'.
            searchQuery = updateWildcardsInSearchQuery( searchQuery );

            // A new search runs when no search id exists or when the client asks for a restart. On
            // a restart the existing id is passed in again.
            if (searchID == -1 || input.isRestartSearch())
            {
                if (searchID == -1)
                {
                    searchID = SessionUtils.getIntSessionID( request );
                }
                int searchIn = convertDisplayableTicketFieldsToBitmask( displayableTicketFields );
                // Search execution is synchronized on the object returned by the session's
                // getId().
                synchronized (request.getSession().getId())
                {
                    // With group ids the search is limited to those groups and no user is passed.
                    // Otherwise it is scoped to the current user.
                    if (groupIds != null && groupIds.length != 0)
                    {
                        searchID = ticketDataConnector.executeSearch( searchID, searchIn, searchQuery, true, true, true,
                                false, false, true, null, 0, -1, null, null, groupIds, true );
                    }
                    else
                    {
                        searchID = ticketDataConnector.executeSearch( searchID, searchIn, searchQuery, true, true, true,
                                false, false, true, currentUser, 0, -1, null, null, null, true );
                    }
                }
            }
            // A search id still at -1 after executeSearch yields an empty ticket list.
            if (searchID == -1)
            {
                tickets = new ArrayList<>();
            }
            else

            {

                // resultInfo is kept because its result count, not the list size, is reported as
                // the total count of a search.
                resultInfo = ticketDataConnector.getSearchedTicketsSync( ContextType.enduser,
                                                                         currentUser,
                                                                         searchID,
                                                                         groupIds,
                                                                         5000, //TODO: put constant to config.
                                                                         sorting,
                                                                         knownTickets,
                                                                         input.getNumberOfTickets(),
                                                                         null );

                tickets = resultInfo.getTickets();
            }
        }
        else
        {
            // Search is not used. Therefore, get the tickets of the selected group.
            TicketDataConnector.GroupingParameter params = new TicketDataConnector.GroupingParameter( input.getFirstGroupType(),
                                                                                                      input.getFirstGroupTypeId(),
                                                                                                      input.getSecondGroupType(),
                                                                                                      input.getSecondGroupTypeId() );
            // Without a search, tickets come from the given groups if any are set, otherwise from
            // the current user's tickets. Either way the first and second grouping from the
            // request are applied.
            if (groupIds != null && groupIds.length != 0)
            {
                tickets = ticketDataConnector.getGroupTicketsSync( ContextType.enduser,
                                                                   currentUser,
                                                                   groupIds,
                                                                   params,
                                                                   sorting,
                                                                   input.getNumberOfTickets(),
                                                                   knownTickets );
            }
            else
            {
                tickets = ticketDataConnector.getUserTicketsSync( ContextType.enduser,
                                                                  currentUser,
                                                                  params,
                                                                  sorting,
                                                                  input.getNumberOfTickets(),
                                                                  knownTickets );
            }
        }

        // Create new ArrayList of ticket which are read for the response.
        // ticketsInWindow contains the ticket ids of the given max window size number of tickets.
        int[] ticketsInWindow = new int[Math.min( tickets.size(), input.getNumberOfTickets() )];
        // Every returned ticket is listed here, while ticketsInWindow holds only the first
        // numberOfTickets ids. For 120 tickets and a window of 50, the first array gets 50 ids and
        // this one gets 120.
        int[] allTicketIds = new int[tickets.size()];
        ArrayList<Ticket> changedTickets = new ArrayList<>();
        ArrayList<TicketPermissionsInfo> ticketPermissionsInfos = new ArrayList<>();
        int maxVersion = -1;
        for (int i = 0; i < tickets.size(); i++)
        {
            Ticket t = tickets.get( i );
            allTicketIds[i] = t.getId();
            if(i<ticketsInWindow.length){
                ticketsInWindow[i] = t.getId();
            }

            // Only tickets whose resource id is neither null nor -1 are sent as changed.
            Integer resourceId = t.getValue( Field.TICKETDATA_RESOURCEID, Integer.class );

            // All standard tickets have resource id -1. Do not add these tickets to the change list.
            if(resourceId != null && resourceId != -1)
            {
                // The owner's data gets a "guid" entry holding the id of the matching user
                // account. If no account is found for the owner's user id, the owner is left
                // unchanged.
                User owner = t.getValue( Field.TICKETDATA_OWNER, User.class );

                if(owner != null)
                {
                    // Update ticket owner information
                    UserAccount userAccount = HDUsersAndGroups.getUserAccount( owner.getUserID() );
                    if(userAccount != null)
                    {
                        owner.addData( new DataField( "guid", userAccount.getID().toString() ) );
                        t.setData( Field.TICKETDATA_OWNER, owner );
                    }
                }
                changedTickets.add( t );
                // Permissions infos are added in the same order as changedTickets, so the two
                // lists stay parallel by index.
                ticketPermissionsInfos.add(ticketDataConnector.getTicketPermissionsInfo( t, SessionUtils.getIntSessionID( request ), ContextType.enduser ));
            }

            // maxVersion covers every returned ticket, not just the changed ones, and stays -1
            // when the list is empty.
            maxVersion = Math.max( maxVersion, t.getVersion() );
            // Removing each returned id leaves only known tickets that are no longer in the
            // result, and these become the removed ids.
            knownTickets.remove( t.getId() );
        }
        // The order of removed ids follows HashMap iteration, not any sort order.
        int[] removedIDs = new int[knownTickets.size()];
        int index = 0;
        for (Integer id : knownTickets.keySet())
        {
            removedIDs[index++] = id;
        }

        // Only changed tickets get their preview rewritten, because only they are sent with
        // content.
        patchTicketContent( serverValuesConnector, changedTickets );

        TicketSyncResponseData trd = new TicketSyncResponseData();
        // A search reports its total result count, while group or user lists report the number of
        // loaded tickets.
        trd.setCount( resultInfo != null ? resultInfo.getResultCount() : tickets.size() );
        trd.setMaxVersion( maxVersion );
        trd.setSearchId( searchID );
        trd.setChangedTickets( changedTickets );
        trd.setTicketPermissionsInfos( ticketPermissionsInfos );
        trd.setRemovedTickets( removedIDs );
        trd.setVisibleTickets( ticketsInWindow );
        trd.setAllTicketIds( allTicketIds );

        UserManager userManager = UserManager.getInstance();
        UserAccount currentUserAccount = userManager.getCurrentUserAccount();

        // Return the last sync value together with the config.
        if (initialRequest || updateConfig)
        {
            // A sort correction on a non-initial request returns the last-sync value the client
            // sent in its sorting. An initial request returns the value stored for the user
            // instead.
            if (updateConfig && !initialRequest)
            {
                trd.setLastSync( sorting.getGroupByLastSync() );
            }
            else
            {
                Long longvalue = null;
                try
                {
                    // Reading the user field may throw if the field is unknown. The error is only
                    // logged, and 0 is returned as the last sync.
                    longvalue = currentUserAccount.getValue( TicketListServerPlugin.USERFIELD_TICKETLISTLASTSYNC );
                }
                catch( Throwable e )
                {
                    //if the field is unknown, the settings where not changed
                    TicketListServerPlugin.LOGGER.debug( e );
                }
                trd.setLastSync( longvalue == null ? 0 : longvalue.longValue() );
            }
            trd.setFieldConfig( displayableTicketFields );
            trd.setSortConfig( sortConfig );
        }

        // Store last sync value in user data.
        MutableUserData userData = new MutableUserData();
        // The current time is stored on every sync, after the response has been built, so the next
        // initial request returns it.
        userData.put( TicketListServerPlugin.USERFIELD_TICKETLISTLASTSYNC, System.currentTimeMillis() );
        userManager.updateUserData( currentUserAccount.getID(), userData );

        return trd;
    }

    /**
     * Rewrites the preview of each ticket into plain text, prefixed with the last text editor when
     * supporter names are shown to end users. Text longer than 499 characters is cut to 497
     * characters plus "...". For example, 600 characters of text from editor E becomes "E: "
     * followed by 497 characters and "...". An empty preview is replaced by an HTML "no preview"
     * message, and only in that case is the ticket flagged as HTML.
     */
    private void patchTicketContent( ServerValuesConnector serverValuesConnector, ArrayList<Ticket> changedTickets )
            throws ServerDataException
    {
        for (Ticket t : changedTickets)
        {
            String content = t.getValue( Field.TICKETDATA_PREVIEW, String.class );
            if (content == null)
            {
                content = "";
            }
            String lastTextEditor = null;
            if (serverValuesConnector.isSupporterNameDisplayable( ContextType.enduser ))
            {
                lastTextEditor = t.getValue( Field.TICKETDATA_LASTTEXTEDITOR, String.class );
            }
            if (t.isHtmlContent())
            {
                // HTML is converted before trimming, so markup-only content ends up empty and gets
                // the placeholder.
                content = HtmlConverter.html2text( content );
            }

            // Remove leading and trailing whitespace, newlines etc.
            content = content.trim();

            if (content.length() > 0 && lastTextEditor != null && lastTextEditor.length() > 0)
            {
                content = lastTextEditor + ": " + (content.length() < 500 ? content : content.substring( 0, 497 ) + "...");
            }
            t.setHtmlContent( false );
            if (content.length() == 0)
            {
                // Set no preview available here.
                content = "<center><small><i>"
                        + TicketListServerPlugin.PLUGIN_MSG.getMsg( "noPreviewText" )
                        + "</i></small></center>";
                t.setHtmlContent( true );
            }
            t.setData( Field.TICKETDATA_PREVIEW, content );
        }
    }

    /**
     * Sets one bit from 0x8 to 0x400 for each displayable ticket field 1 to 7 and for the special
     * field. Other fields add nothing, and a null array gives 0. With field 1 and field 3 the
     * result is 8 | 0x20 = 0x28.
     */
    private int convertDisplayableTicketFieldsToBitmask( Field[] displayableTicketFields )
    {
        int searchIn = 0;
        if (displayableTicketFields != null)
        {
            for (Field f : displayableTicketFields)
            {
                if (f == Field.TICKETDATA_TICKETFIELD1)
                {
                    searchIn |= 8;
                }
                else if (f == Field.TICKETDATA_TICKETFIELD2)
                {
                    searchIn |= 0x10;
                }
                else if (f == Field.TICKETDATA_TICKETFIELD3)
                {
                    searchIn |= 0x20;
                }
                else if (f == Field.TICKETDATA_TICKETFIELD4)
                {
                    searchIn |= 0x40;
                }
                else if (f == Field.TICKETDATA_TICKETFIELD5)
                {
                    searchIn |= 0x80;
                }
                else if (f == Field.TICKETDATA_TICKETFIELD6)
                {
                    searchIn |= 0x100;
                }
                else if (f == Field.TICKETDATA_TICKETFIELD7)
                {
                    searchIn |= 0x200;
                }
                else if (f == Field.TICKETDATA_SPECIALFIELD)
                {
                    searchIn |= 0x400;
                }
            }
        }
        return searchIn;
    }

    // Update search query to support wildcards: each unquoted term is wrapped in '*'.
    private String updateWildcardsInSearchQuery( String searchQuery )
    {
        // A query that contains any '*' is returned unchanged. Otherwise each unquoted term is
        // wrapped, for example "foo  bar" becomes "*foo* *bar*".
        if (searchQuery.indexOf( '*' ) == -1)
        {
            boolean inQuote = false;
            boolean inTerm = false;
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < searchQuery.length(); i++)
            {
                char c = searchQuery.charAt( i );
                if (c == '"')
                {
                    if (inQuote)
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
                else if (Character.isWhitespace( c ))
                {
                    // Whitespace outside a term is dropped, so leading blanks and runs of blanks
                    // collapse to a single space. Whitespace inside quotes is written out as a
                    // plain space.
                    if (inTerm)
                    {
                        if (!inQuote)
                        {
                            inTerm = false;
                            b.append( '*' );
                        }
                        b.append( ' ' );
                    }
                    continue;
                }
                else
                {
                    if (!inTerm)
                    {
                        inTerm = true;
                        b.append( '*' );
                    }
                }
                if (inTerm)
                {
                    b.append( c );
                }
            }
            // A term still open at the end gets its closing '*', but an unclosed quote gets none.
            if (inTerm && !inQuote)
            {
                b.append( '*' );
            }
            searchQuery = b.toString();
        }
        return searchQuery;
    }
}
