package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.UserDataConnector;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.UserListRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.UserListResponseData;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;
import com.inet.helpdesk.shared.search.rpc.UserSearchResponse;
import com.inet.http.ClientMessageException;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Returns the active users, the ones that match the conditions of the client first, one page at a time like
 * {@link UserListSearchHandler}.
 * @deprecated the client searches with {@link UserListSearchHandler}
 */
@Deprecated
public class UserListHandler extends AbstractMobileRPCHandler<UserListRequestData, UserListResponseData>
{
    /**
     * Command for the client.
     */
    public static final String COMMAND = "mobile_getuserlist";

    /**
     * Creates a new instance of UserListHandler.
     *
     * @param serverPlugin {@link MobileRPCServerPlugin}
     */
    public UserListHandler( MobileRPCServerPlugin serverPlugin )
    {
        super( serverPlugin );
    }

    @Override
    public String getCommand()
    {
        return COMMAND;
    }

    @Override
    protected UserListResponseData handleRequest( HttpServletRequest request, UserListRequestData input, MobileRPCLocalization localization )
            throws ClientMessageException, ServerDataException
    {
        UserSearchResponse response = mobileRPCServerPlugin.getUserDataConnector()
                        .getUserSearchResult( UserManager.getInstance().getCurrentUserAccount(), UserDataConnector.PREFIX_THAT_MATCHES_ACTIVE_USERS, 0,
                                              input.getClientLanguage(), input.getConditions(), false, new SearchID( request.getSession().getId() ) );
        ArrayList<UserListEntry2> page = new ArrayList<>();
        boolean hasMore = UserListSearchHandler.addPage( response, input.getLastUserId(), input.getLastUserIdType(), input.getMaxResults(), page );
        return new UserListResponseData( page, hasMore );
    }

}
