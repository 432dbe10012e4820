package com.inet.helpdesk.plugins.mobilerpc.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCLocalization;
import com.inet.helpdesk.plugins.mobilerpc.MobileRPCServerPlugin;
import com.inet.helpdesk.plugins.mobilerpc.data.UserDetailRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.UserDetailResponseData;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Returns the data of one user, given by its user id (or its login name).
 */
public class UserDetailHandler extends AbstractMobileRPCHandler<UserDetailRequestData, UserDetailResponseData>
{
    /**
     * Command for the client.
     */
    public static final String COMMAND = "mobile_getuserdetail";

    /**
     * Creates a new instance of UserDetailHandler.
     *
     * @param serverPlugin {@link MobileRPCServerPlugin}
     */
    public UserDetailHandler( MobileRPCServerPlugin serverPlugin )
    {
        super( serverPlugin );
    }

    @Override
    public String getCommand()
    {
        return COMMAND;
    }

    @Override
    protected UserDetailResponseData handleRequest( HttpServletRequest request, UserDetailRequestData input, MobileRPCLocalization localization )
            throws ClientMessageException, ServerDataException
    {
        UserAccount account = HDUsersAndGroups.getUserAccount( determineUserIdFromOwnerString( input.getUserId() ) );
        if( account == null )
        {
            throw new ClientMessageException( localization.getTranslation( "error.invalid_user" ), true );
        }
        return new UserDetailResponseData( UserModelConverter.convertUserAccount( account ) );
    }

}
