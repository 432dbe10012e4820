/*
 * Registers mobile push support for ticket events as a server plugin. registerExtension builds the
 * ticket action handler, registers it as a resource listener, and also registers the database
 * setup step and the device token connector. init later fetches the push service and the
 * registered token connector by type and hands both to that same handler. registerExtension must
 * therefore run before init, or actionHandler is still null there. reset and restart do nothing.
 */
package com.inet.helpdesk.plugins.push.server;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.data.ResourceNotificationListener;
import com.inet.helpdesk.usersandgroups.groups.IHelpDeskUserGroupManager;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.push.server.api.PushService;
import com.inet.setupwizard.api.SetupStep;
import com.inet.usersandgroups.api.groups.UserGroupManager;

/**
 * Main class for the Help Desk Push Server Plugin.
 */
@PluginInfo( id = "push.helpdesk", group = "applications", packages = "com.inet.helpdesk.plugins.push.server", //
        version = "8.3", dependencies = "helpdesk;push;setupwizard;helpdesksetupwizard", //
        description = "Offers push notifications to mobile devices for events in i-net HelpDesk Resources.", //
        description_de = "Bietet Push-Benachrichtigungen an mobile Endgeräte für Ereignisse, die in i-net HelpDesk Ressourcen auftreten.", //
        icon = "com/inet/helpdesk/plugins/push/server/push-48.png" )
@SuppressWarnings( "unused" )
public class HelpDeskPushServerPlugin implements ServerPlugin
{

    /** Informative translation messages for the server side. */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.plugins.push.i18n.ConfigStructure",
            HelpDeskPushServerPlugin.class );

    /**
     * Created in registerExtension and completed with its push service and token connector in
     * init, so it is the state both lifecycle calls share.
     */
    private HelpDeskPushTicketActionHandler actionHandler;

    @Override
    public void registerHelp( HelpProviderContainer helpProviderContainer )
    {
        // Adds configuration help that requires the "configuration" permission, creating that
        // permission if it does not exist yet; the empty braces make an anonymous subclass of
        // ConfigHelpProvider.
        helpProviderContainer.add( new ConfigHelpProvider( "configuration", 1547,
                Permission.valueOfExistingOrCreate( "configuration" ) )
        {
        } );
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // The resource lookup casts the global UserGroupManager to IHelpDeskUserGroupManager on
        // every call, not at registration, so it depends on that manager implementing the help
        // desk interface when a notification arrives.
        actionHandler = new HelpDeskPushTicketActionHandler( resID -> {
            return ((IHelpDeskUserGroupManager)UserGroupManager.getInstance()).getUserGroupInfoForResourceId( resID );
        } );
        spm.register( ResourceNotificationListener.class, actionHandler );
        spm.register( SetupStep.class, new PushDatabaseSetupStep() );
        // This connector instance is the one init fetches back with getSingleInstance and passes
        // to the handler.
        spm.register( UserDeviceTokenConnector.class, new UserDeviceTokenConnectorImpl() );

    }

    @Override
    public void init( ServerPluginManager spm )
    {
        // Both services are looked up only now, after every plugin has registered its extensions,
        // and are injected into the handler created earlier.
        PushService service = spm.getSingleInstance( PushService.class );
        actionHandler.setPushService( service );
        UserDeviceTokenConnector udtConnector = spm.getSingleInstance( UserDeviceTokenConnector.class );
        actionHandler.setDeviceTokenConnector( udtConnector );
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }

}
