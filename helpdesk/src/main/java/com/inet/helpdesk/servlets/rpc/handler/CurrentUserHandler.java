/*
 * Answers the getCurrentUser RPC command with a CurrentUserResponse for the logged-in account. The
 * response holds the converted user model, a permission mask, the dispatcher flag and the ticket
 * actions allowed for that user. loadUserProperties then reads the user's stored properties and
 * change timestamp from tblUser, using the injected ConnectionFactory, and lays them over the
 * default view properties. Failures are logged and make handle return null instead of a response.
 */
package com.inet.helpdesk.servlets.rpc.handler;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.permissions.HdPermissionsMapper;
import com.inet.helpdesk.core.servlets.rpc.AbstractPacketHandler;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.shared.model.user.CurrentUserResponse;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Get the current user.
 */
public class CurrentUserHandler extends AbstractPacketHandler<Void, CurrentUserResponse>
{

    /**
     * Supplies a new JDBC connection for each properties lookup; loadUserProperties closes it
     * through try-with-resources.
     */
    private ConnectionFactory connectionfactory;

    /**
     * @param connectionfactory {@link ConnectionFactory}
     */
    public CurrentUserHandler( ConnectionFactory connectionfactory )
    {
        this.connectionfactory = connectionfactory;
    }

    @Override
    public String getCommand()
    {
        return "getCurrentUser";
    }

    @Override
    protected CurrentUserResponse handle( HttpServletRequest request, Void input )
    {
        try
        {
            UserAccount account = UserManager.getInstance().getCurrentUserAccount();
            // Without a current account there is nothing to describe, so the error is logged and
            // the caller receives null rather than a partial response.
            if( account == null )
            {
                HDLogger.error( new ServerDataException( new IllegalStateException( "No current user" ) ) );
                return null;
            }
            User userInfo = UserModelConverter.convertUserAccount( account, true );
            HdPermissionsMapper hdPermissionsMapper = new HdPermissionsMapper( account );
            int rechte = hdPermissionsMapper.userPermissions();
            // Clears the single bit 0x1000 from the mask before it is sent, so 0x1003 becomes
            // 0x0003; all other bits pass unchanged.
            rechte = rechte & ~0x00001000;
            boolean isDispatcher = hdPermissionsMapper.isDispatcher();

            CurrentUserResponse response = new CurrentUserResponse();
            response.setDispatcher( isDispatcher );
            response.setUser( userInfo );
            response.setPermissions( rechte );
            response.setAllowedActions( TicketManager.getTicketActionChecker().getEffectiveAllowedActionsForCurrentUser() );

            // The numeric user ID selects the tblUser row whose properties and timestamp are added
            // to the already-filled response.
            loadUserProperties( HDUsersAndGroups.getUserID( account ), response );
            return response;
        }
        catch( Exception e )
        {
            // Also catches the IllegalStateException thrown by loadUserProperties for a missing
            // row, so an unknown user ID yields null as well.
            HDLogger.error( e );
            return null;
        }
    }

    /**
     * Fills properties and lastModified on the given response. ServerDataException and
     * SQLException are only logged, which leaves both values unset while handle still returns the
     * response.
     */
    private void loadUserProperties( int userId, CurrentUserResponse response )
    {
        try (
                Connection connection = connectionfactory.getConnection();
                Statement stmt = connection.createStatement();
                ResultSet rs = stmt.executeQuery( String.format( "select Properties, Aenderung from tblUser where UsrID = %d", userId ) );)
        {
            if( rs.next() )
            {
                ServerDataConnector serverDataConnector = (ServerDataConnector)ServerPluginManager.getInstance().getSingleInstance( ServerDataConnector.class );
                // User entries are put into the default properties object returned by the
                // connector, so a user value replaces a default with the same key and defaults
                // without a user entry remain.
                Properties viewProperties = serverDataConnector.getDefaultUserViewProperties();

                Properties userProperties = UtilityFunctions.loadConfigProperties( rs.getBytes( "Properties" ) );
                if( userProperties != null )
                {
                    for( Map.Entry<Object, Object> entry : userProperties.entrySet() )
                    {
                        // Entries without a value are skipped and keep the default.
                        if( entry.getValue() == null )
                            continue;
                        viewProperties.put( entry.getKey(), entry.getValue() );
                    }
                }
                response.setProperties( UtilityFunctions.getEncodedBytesFromProperties( viewProperties ) );
                response.setLastModified( rs.getTimestamp( "Aenderung" ) );
            }
            else
            {
                // This exception is not caught by either catch below and propagates to handle.
                throw new IllegalStateException( String.format( "User with ID %d does not exist", userId ) );
            }
        }
        catch( ServerDataException e )
        {
            HDLogger.error( e );
        }
        catch( SQLException e )
        {
            HDLogger.error( e );
        }
    }
}
