/*
 * Plugin entry point for the desktop client, whose work lies in registerExtension. It registers
 * the JNLP and jar-serving servlets, the add-ons entry point and the client plugins servlet, and
 * through registerDesktopClientServerSide the server-side handlers the client talks to. Further
 * parts depend on which optional plugins are loaded: configuration structure, module, script
 * bundle and download handler only with remotegui, and one of two unread-notifications handlers
 * depending on notification. The class also holds shared constants: the plugin key, logger,
 * message resolvers and the setting that decides who may use the client. init, reset and restart
 * do nothing.
 */
package com.inet.helpdesk.plugins.swingclient;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.Searcher;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.helpdesk.data.CustomerDataAccessImpl;
import com.inet.helpdesk.data.DbWriterImpl;
import com.inet.helpdesk.servlets.rpc.handler.ListTempUsersHandler;
import com.inet.helpdesk.swing.UpdateTicketLinksImpl;
import com.inet.helpdesk.data.ProcessingImp;
import com.inet.helpdesk.data.UserGroupDataAccessImpl;
import com.inet.helpdesk.search.SearcherImpl;
import com.inet.helpdesk.server.ServerPacketHandler;
import com.inet.helpdesk.servlets.konnekterproxy.KonnekterProxy;
import com.inet.helpdesk.servlets.rpc.handler.BundleTicketsHandler;
import com.inet.helpdesk.shared.communication.CustomerDataAccess;
import com.inet.helpdesk.shared.communication.Processing;
import com.inet.helpdesk.shared.communication.ServerDataAccess;
import com.inet.helpdesk.shared.communication.UserGroupDataAccess;
import com.inet.plugin.PluginEntryPoint;
import com.inet.helpdesk.plugins.addons.server.AddonsEntryPoint;
import com.inet.helpdesk.plugins.swingclient.module.SwingClientAngularApplicationServlet;
import com.inet.helpdesk.plugins.swingclient.module.SwingClientModule;
import com.inet.helpdesk.plugins.swingclient.notification.DummyGetUnreadNotificationsPacketHandler;
import com.inet.helpdesk.plugins.swingclient.notification.GetUnreadNotificationsPacketHandler;
import com.inet.helpdesk.plugins.swingclient.structure.SwingClientConfigStructureProvider;
import com.inet.http.PluginServlet;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.modules.website.WebsiteDownloadHandler;

import java.net.URL;

import srv.ServerInitializer;
import srv.ServerUtilities;

/**
 * @se.api
 */
@PluginInfo(id = SwingClientServerPlugin.APP_KEY, dependencies = "helpdesk", optionalDependencies = "remotegui;notification", group = "applications;tickets", flags = "", version = "23.10.422")
public class SwingClientServerPlugin implements ServerPlugin
{

    /**
     * The app_key for the swingclient jar.
     */
    public static final String APP_KEY = "swingclient";

    /**
     * The logger for the swing client.
     */
    public static final Logger LOGGER = LogManager.getLogger( "Desktop Starter" );

    /**
     * MessageResolver for the standard messages.
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.plugins.swingclient.i18n.LanguageResources",
            SwingClientServerPlugin.class );

    /**
     * MessageResolver for the standard server messages.
     */
    public static final I18nMessages SERVER_MSG = new I18nMessages( "com.inet.helpdesk.plugins.swingclient.structure.i18n.ConfigStructure",
            SwingClientServerPlugin.class );

    /**
     * Stored as a plain string with default allusers; SHOW_SWING_CLIENT_TO turns it into the enum.
     */
    public static final ConfigKey CONFIG_KEY_SHOW_SWING_CLIENT_TO = new ConfigKey( "swingclient.showto", "allusers", String.class );

    /**
     * Who must be allowed to use the Swing Client
     */
    public static final ConfigValue<SwingClientShowOption> SHOW_SWING_CLIENT_TO = new ConfigValue<SwingClientShowOption>( CONFIG_KEY_SHOW_SWING_CLIENT_TO )
    {

        // Any value that is not an exact constant name falls back to allusers instead of failing.
        // That covers null, an unknown word and a different case, e.g. "Supporters" yields
        // allusers.
        @Override
        protected SwingClientShowOption convert( String strValue ) throws IllegalArgumentException
        {
            try
            {
                return SwingClientShowOption.valueOf( strValue );
            }
            catch( Throwable e )
            {
                return SwingClientShowOption.allusers;
            }
        }

    };

    /**
     * Who must be allowed to use the Swing Client
     */
    @InternalApi
    public enum SwingClientShowOption
    {
        /**
         * The constant names are the stored configuration strings, so renaming one means saved
         * values no longer match it and fall back to allusers.
         */
        allusers, supporters
    }

    @Override
    public void init( ServerPluginManager pluginmanager )
    {
        // we have nothing to do here
    }

    @Override
    public void registerHelp( HelpProviderContainer helpProviderContainer )
    {
        // Both help providers are anonymous subclasses with empty bodies. The configuration one
        // requires Permission.CONFIGURATION and is added under the configuration key.
        helpProviderContainer.add( new HelpProviderImpl( "helpdeskclient", 1350, (Permission[])null )
        {
            // nothing to do here
        } );

        helpProviderContainer.add( new ConfigHelpProvider( "configuration", 9117, Permission.CONFIGURATION )
        {
            // nothing to do here
        }, "configuration" );
    }

    /**
     * @see com.inet.plugin.ServerPlugin#registerExtension(com.inet.plugin.ServerPluginManager)
     */
    @Override
    public void registerExtension( ServerPluginManager pm )
    {
        // The JNLP servlet writes a codebase pointing at the /content path that ContentServlet,
        // registered two lines below, serves the jars from.
        pm.register( PluginServlet.class, new JnlpServlet() );
        pm.register( PluginEntryPoint.class, new AddonsEntryPoint() );
        pm.register( PluginServlet.class, new ContentServlet() );
        // the desktop client's plugin files (icons of the plugins' extensions)
        pm.register( PluginServlet.class, new ClientPluginsServlet() );
        // Reads the ConnectionFactory and ServerDataConnector single instances from the manager,
        // so it depends on the core helpdesk plugin declared as a dependency.
        registerDesktopClientServerSide( pm );

        // remotegui is only an optional dependency, so its classes are used inside this check
        // alone.
        if( pm.isPluginLoaded( "remotegui" ) )
        {
            pm.register( ConfigStructureProvider.class, new SwingClientConfigStructureProvider() );
            pm.register( IModule.class, new SwingClientModule() );
            pm.register( PluginServlet.class, new SwingClientAngularApplicationServlet() );
            // The script bundle starts with no URLs and is filled with the module's script and the
            // client messages. It is then registered for remotegui under the name
            // heldpeskswingclient.js.
            FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
            combinedFile.add( SwingClientModule.class, "resources/js/heldpeskswingclient.js" );
            combinedFile.addMessages( MSG );
            pm.register( CombinedFileDescription.class,
                         new CombinedFileDescription( "remotegui", 1, "heldpeskswingclient.js", combinedFile ) );
            pm.register( ServiceMethod.class, new WebsiteDownloadHandler( "helpdesk", "client" ) );
        }
        // Exactly one of the two unread-notifications packet handlers is registered, the real one
        // only when the notification plugin is loaded.
        if( pm.isPluginLoaded( "notification" ) )
        {
            pm.register( PacketHandler.class, new GetUnreadNotificationsPacketHandler() );
        }
        else
        {
            pm.register( PacketHandler.class, new DummyGetUnreadNotificationsPacketHandler() );
        }
    }

    /**
     * Registers the server side of the desktop client: the proxy of its database connection (/konnekter), the
     * search of its queries, and the packet handlers behind its remote interfaces, each also under its
     * interface.
     * @param pm the plugin manager, with the core plugin's connection factory and connectors registered
     */
    private void registerDesktopClientServerSide( ServerPluginManager pm )
    {
        // Fetched once and passed to the server, customer, user-group, writer and bundle handlers
        // below.
        ConnectionFactory connectionFactory = pm.getSingleInstance( ConnectionFactory.class );
        pm.register( PluginServlet.class, new KonnekterProxy( ServerInitializer.getInstance() ) );
        pm.register( Searcher.class, new SearcherImpl() );

        // Objects that are both a packet handler and a typed interface are registered twice, so
        // the same instance is found under PacketHandler and under its interface, here
        // ServerDataAccess.
        ServerPacketHandler serverPacketHandler = new ServerPacketHandler( connectionFactory, pm.getSingleInstance( ServerDataConnector.class ) );
        pm.register( PacketHandler.class, serverPacketHandler );
        pm.register( ServerDataAccess.class, serverPacketHandler );
        // Built from the server object and the plugin manager, then registered as packet handler
        // and as Processing.
        ProcessingImp stepWriter = new ProcessingImp( ServerUtilities.getJJServer(), pm );
        pm.register( PacketHandler.class, stepWriter );
        pm.register( Processing.class, stepWriter );
        // Customer and user-group access share the open-order controller and the connection
        // factory, and each is also registered under its own interface.
        CustomerDataAccessImpl customer = new CustomerDataAccessImpl( ServerUtilities.getOpenOrderController(), connectionFactory );
        pm.register( PacketHandler.class, customer );
        pm.register( CustomerDataAccess.class, customer );
        UserGroupDataAccessImpl usergroup = new UserGroupDataAccessImpl( ServerUtilities.getOpenOrderController(), connectionFactory );
        pm.register( PacketHandler.class, usergroup );
        pm.register( UserGroupDataAccess.class, usergroup );
        // The remaining handlers are registered only as packet handlers, under no interface of
        // their own.
        pm.register( PacketHandler.class, new DbWriterImpl( connectionFactory ) );
        pm.register( PacketHandler.class, new ListTempUsersHandler() );
        pm.register( PacketHandler.class, new UpdateTicketLinksImpl() );
        pm.register( PacketHandler.class, new BundleTicketsHandler( connectionFactory, ServerUtilities.getOpenOrderController(), ServerUtilities.conti ) );
    }

    /**
     * Nothing registered in registerExtension is removed or rebuilt on reset.
     */
    @Override
    public void reset()
    {
        // nothing to do here
    }

    /**
     * Restart likewise leaves all registrations and shared constants as they are.
     */
    @Override
    public void restart()
    {
        // nothing to do here
    }
}
