/*
 * Answers the "StartInfo" request with the start parameters for a client. handle first resolves
 * the UserDataConnector on the first call. While the server initializer reports a non-empty veto
 * message, it throws that message as an IllegalStateException. Otherwise it passes a factory to
 * UserResponseCreator that builds the response from the login ID, the client plugins of all
 * PluginEntryPoint instances and the configured frame title. If building fails, the error is
 * logged and a response with the login ID and an empty plugin list is returned.
 */
package com.inet.helpdesk.servlets.rpc.handler;

import com.inet.authentication.LoginProcessor;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerInitializerStatus;
import com.inet.helpdesk.core.data.UserDataConnector;
import com.inet.helpdesk.core.servlets.rpc.AbstractPacketHandler;
import com.inet.helpdesk.plugin.StartInfoResponse;
import com.inet.plugin.PluginEntryPoint;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.client.ClientPlugin;
import com.inet.plugin.veto.VetoStatus;

import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Create start parameter of the server
 *
 */
public class PluginsPacketHandler extends AbstractPacketHandler<Void, StartInfoResponse>
{
    /**
     * Read through get() on each request, so the current configured title is sent.
     */
    private static final ConfigValue<String> FRAME_TITLE = new ConfigValue<>( HDConfigKeys.FRAME_TITLE );

    private final ServerInitializerStatus status;

    private final ServerPluginManager pluginManager;

    private final UserResponseCreator responseCreator;

    /**
     * Not set by the constructor; it is looked up from the plugin manager on the first handle
     * call.
     */
    private UserDataConnector dataConnector;

    /**
     * @param status access to the veto messages
     * @param pluginManager access to instances
     * @param responseCreator to create the response
     */
    public PluginsPacketHandler( ServerInitializerStatus status, ServerPluginManager pluginManager,
            UserResponseCreator responseCreator )
    {
        this.status = status;
        this.pluginManager = pluginManager;
        this.responseCreator = responseCreator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCommand()
    {
        return "StartInfo";
    }

    @Override
    public StartInfoResponse handle( HttpServletRequest request, Void input )
    {
        if( dataConnector == null )
            dataConnector = pluginManager.getSingleInstance( UserDataConnector.class );
        // The veto check runs outside the try below, so the exception reaches the caller instead
        // of turning into the fallback response.
        if( status != null )
        {
            VetoStatus currentVeto = status.getCurrentVeto();
            if( currentVeto != null )
            {
                String msg = currentVeto.getMessage();
                if( msg != null && msg.length() > 0 )
                {
                    throw new IllegalStateException( msg );
                }
            }
        }
        LoginProcessor loginProcessor = LoginProcessor.getCurrent();
        // Without a current LoginProcessor the response carries a null login ID.
        String webUserName = loginProcessor != null ? loginProcessor.getLoginID() : null;;

        try
        {
            // The factory ignores its user and locale arguments; the plugin list and title are the
            // same for every user.
            return responseCreator.createWithFactory( ( user, locale ) ->
            {
                ArrayList<ClientPlugin> list = getClientPlugins();
                StartInfoResponse info = new StartInfoResponse( webUserName, list );
                info.setFrameTitle( FRAME_TITLE.get() );
                return info;
            } );
        }
        catch( Exception e )
        {
            HDLogger.error( e );
        }
        // Reached only when createWithFactory throws; the client still gets its login ID, just
        // with no plugins.
        return new StartInfoResponse( webUserName, new ArrayList<>() );
    }

    private ArrayList<ClientPlugin> getClientPlugins()
    {
        ArrayList<ClientPlugin> plugins = new ArrayList<>();

        List<PluginEntryPoint> entyPoints = pluginManager.get( PluginEntryPoint.class );

        for( PluginEntryPoint p : entyPoints )
        {
            // An entry point whose getClientPlugins throws adds nothing to the list, while the
            // plugins of the other entry points are still collected.
            try
            {
                plugins.addAll( p.getClientPlugins() );
            }
            catch( Throwable er )
            {
                HDLogger.error( er );// we mast catch all errors so all working plugins work also when one plugin has an
                                     // error
            }
        }
        return plugins;

    }

}
