package com.inet.helpdesk.servlets.rpc.handler;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.UserDataConnector;
import com.inet.helpdesk.core.servlets.rpc.AbstractPacketHandler;
import com.inet.helpdesk.shared.search.rpc.UserListRequestData;
import com.inet.helpdesk.shared.search.rpc.UserSearchResponse;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * The user search of the desktop client ("usersearch"): the users that the searching supporter may see, ranked by
 * the conditions of the client. A search of a field with several users (e.g. recipients) finds only users with an
 * e-mail address.
 */
public class UserSearchHandler extends AbstractPacketHandler<UserListRequestData, UserSearchResponse> {

    @Override
    public String getCommand() {
        return "usersearch";
    }

    @Override
    protected UserSearchResponse handle( HttpServletRequest request, UserListRequestData input ) {
        if( input == null ) {
            return null;
        }
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if( account == null ) {
            return null;
        }
        HttpSession session = request == null ? null : request.getSession( false );
        try {
            UserDataConnector connector = ServerPluginManager.getInstance().getSingleInstance( UserDataConnector.class );
            return connector.getUserSearchResult( account, input.getRequest(), input.getMaxResults(), null, input.getBoostingConditions(),
                                                  input.isMultiSelection(), session == null ? null : new SearchID( session.getId() ) );
        } catch( ServerDataException e ) {
            HDLogger.error( e );
            return null;
        }
    }
}
