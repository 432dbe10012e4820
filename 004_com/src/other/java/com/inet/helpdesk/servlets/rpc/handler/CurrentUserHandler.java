/*
 * Builds the answer to the "getCurrentUser" request for the account of the current login. handle
 * converts that account to a User, asks HdPermissionsMapper for the permission value and
 * dispatcher flag, and then calls loadUserProperties. That method reads the user's row from
 * tblUser through the injected ConnectionFactory. It lays the stored properties over the server's
 * default view properties and adds the row's modification timestamp. Any failure is logged and
 * results in a null response, or in a response without properties.
 */
package com.inet.helpdesk.servlets.rpc.handler;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.permissions.HdPermissionsMapper;
import com.inet.helpdesk.core.servlets.rpc.AbstractPacketHandler;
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

import javax.servlet.http.HttpServletRequest;

/**
 * Handler to give information about a user. This handler help fo the user of the web-client as well as for the user of
 * the java-client
 *
 */
public class CurrentUserHandler extends AbstractPacketHandler<Void, CurrentUserResponse>
{

    /**
     * Used only by loadUserProperties, which opens a new connection on each request and closes it
     * again.
     */
    private ConnectionFactory connectionfactory;

    /**
     * @param connectionFactory access to database
     */
    public CurrentUserHandler( ConnectionFactory connectionFactory )
    {
        this.connectionfactory = connectionFactory;
    }

    /**
     * {@inheritDoc}
     */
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
            if( account == null )
            {
                // Without a logged-in account nothing can be looked up, so the error is logged and
                // the client receives null rather than an exception.
                HDLogger.error( new ServerDataException( new IllegalStateException( "No current user" ) ) );
                return null;
            }
            User userInfo = UserModelConverter.convertUserAccount( account );
            HdPermissionsMapper hdPermissionsMapper = new HdPermissionsMapper( account );
            // The permission value and the dispatcher flag both come from the same mapper instance
            // built for this account.
            int rechte = hdPermissionsMapper.userPermissions();
            boolean isDispatcher = hdPermissionsMapper.isDispatcher();
            CurrentUserResponse response = new CurrentUserResponse();
            response.setDispatcher( isDispatcher );
            response.setUser( userInfo );
            response.setPermissions( rechte );
            // SQL, IO and ServerDataException errors are logged inside loadUserProperties, so the
            // response is still returned, just without properties. The IllegalStateException for a
            // missing row reaches the catch below instead, and the result becomes null.
            loadUserProperties( HDUsersAndGroups.getUserID( account ), response );
            return response;
        }
        catch( Exception e )
        {
            HDLogger.error( e );
        }
        return null;
    }

    /**
     * Load the user properties from the database
     * 
     * @param userId to set the properties specific to
     * @param response with the properties
     */
    private void loadUserProperties( int userId, CurrentUserResponse response )
    {
        try (Connection connection = connectionfactory.getConnection())
        {
            try (
                    Statement stmt = connection.createStatement() )
            {
                try (
                        ResultSet rs = stmt.executeQuery(
                                                          "select Properties, Aenderung from tblUser where UsrID = " + userId ) )
                {
                    // UsrID identifies a single user, so only the first row is read; no row means
                    // the account has no database record.
                    if( rs.next() )
                    {
                        ServerDataConnector serverDataConnector = (ServerDataConnector)ServerPluginManager.getInstance().getSingleInstance( ServerDataConnector.class );
                        // The defaults form the base, and every stored user entry replaces the
                        // default with the same key. For example, a default of a=1,b=2 and a
                        // stored a=5 yields a=5,b=2.
                        Properties viewProperties = serverDataConnector.getDefaultUserViewProperties();
                        Properties userProperties = UtilityFunctions.loadConfigProperties( rs.getBytes( "Properties" ) );
                        // If the stored bytes yield no Properties, only the defaults are sent.
                        if( userProperties != null )
                            for( Map.Entry<Object, Object> entry : userProperties.entrySet() )
                            {
                                // Properties is a Hashtable and rejects null values in put, so
                                // such entries are skipped and the default value is kept.
                                if( entry.getValue() == null )
                                {
                                    continue;
                                }
                                viewProperties.put( entry.getKey(), entry.getValue() );
                            }
                        // The merged properties are sent as encoded bytes, together with the
                        // Aenderung timestamp of the same row.
                        response.setProperties( UtilityFunctions.getEncodedBytesFromProperties( viewProperties ) );
                        response.setLastModified( rs.getTimestamp( "Aenderung" ) );
                    }
                    else
                        throw new IllegalStateException( String.format( "User with ID %d does not exist", userId ) );
                }
            }
        }
        catch( ServerDataException e )
        {
            HDLogger.error( e );
        }
        catch( IOException e )
        {
            HDLogger.error( e );
        }
        catch( SQLException e )
        {
            HDLogger.error( e );
        }
    }
}
