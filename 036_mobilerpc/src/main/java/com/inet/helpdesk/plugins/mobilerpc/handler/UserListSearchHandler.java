package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.UserListSearchRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.UserListSearchResponseData;
import com.inet.helpdesk.shared.search.rpc.UserListEntry;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;
import com.inet.helpdesk.shared.search.rpc.UserSearchResponse;
import com.inet.http.ClientMessageException;

import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Searches the users for the mobile client, one page at a time: a page starts after the last entry of the
 * previous page (lastUserId and lastUserIdType) and holds at most maxResults entries.
 */
public class UserListSearchHandler extends AbstractMobileRPCHandler<UserListSearchRequestData, UserListSearchResponseData>
{
    /**
     * Command for the client.
     */
    public static final String COMMAND = "mobile_getuserlistsearch";

    /**
     * Creates a new instance of UserListSearchHandler.
     *
     * @param serverPlugin {@link MobileRPCServerPlugin}
     */
    public UserListSearchHandler( MobileRPCServerPlugin serverPlugin )
    {
        super( serverPlugin );
    }

    @Override
    public String getCommand()
    {
        return COMMAND;
    }

    @Override
    protected UserListSearchResponseData handleRequest( HttpServletRequest request, UserListSearchRequestData input, MobileRPCLocalization localization )
            throws ClientMessageException, ServerDataException
    {
        String search = input.getRequestString() == null ? "" : input.getRequestString();
        if( input.isIncludeEmailAddresses() )
        {
            // only users with an email address
            search = "hasemail:1 " + search;
        }
        UserSearchResponse response = mobileRPCServerPlugin.getUserDataConnector()
                        .getUserSearchResultForMobileClient( search, input.getClientLanguage() );
        List<UserListEntry> page = new ArrayList<>();
        boolean hasMore = addPage( response, input.getLastUserId(), input.getLastUserIdType(), input.getMaxResults(), page );
        return new UserListSearchResponseData( page, hasMore );
    }

    /**
     * Adds to the page the entries of the search result that follow the given last entry, at most maxResults of them.
     *
     * @param response the search result
     * @param lastUserId the id of the last entry of the previous page, or null for the first page
     * @param lastUserIdType the type of that entry
     * @param maxResults the maximum number of entries of the page, 0 or less for all
     * @param page the list to fill
     * @return true if the search has more entries than the page holds
     */
    static boolean addPage( UserSearchResponse response, String lastUserId, UserListEntry.UserListEntryType lastUserIdType,
                            int maxResults, List<? super UserListEntry2> page )
    {
        List<UserListEntry2> entries = response.getResult() == null ? new ArrayList<>() : response.getResult();
        int start = 0;
        if( lastUserId != null )
        {
            for( int i = 0; i < entries.size(); i++ )
            {
                UserListEntry2 entry = entries.get( i );
                if( lastUserId.equals( entry.getIdName() ) && ( lastUserIdType == null || lastUserIdType == entry.getEntryType() ) )
                {
                    start = i + 1;
                    break;
                }
            }
        }
        int end = maxResults > 0 ? Math.min( entries.size(), start + maxResults ) : entries.size();
        page.addAll( entries.subList( start, end ) );
        return end < entries.size() || response.isPartialResult();
    }

}
