/*
 * Wires the help desk into the push service. During extension registration it builds the ticket
 * action handler that listens for resource notifications and registers the device token store. It
 * also registers a database setup step, but only when the help desk setup wizard plugin is loaded.
 * In init it looks up the push service and the token connector from the plugin manager and hands
 * both to that handler. registerExtension must therefore run before init, or the handler field is
 * still null there.
 */
package com.inet.helpdesk.plugins.push.server;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.data.ResourceNotificationListener;
import com.inet.helpdesk.plugins.push.server.setup.PushDatabaseSetupStep;
import com.inet.helpdesk.usersandgroups.groups.IHelpDeskUserGroupManager;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.push.server.api.PushService;
import com.inet.setupwizard.api.SetupStep;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.function.Function;

@PluginInfo( id = "push.helpdesk", group = "communication;system", //
        packages = "com.inet.helpdesk.plugins.push.server", //
        version = "23.10.422", //
        dependencies = "helpdesk;push", //
        optionalDependencies = "setupwizard;helpdesksetupwizard", //
        icon = "com/inet/helpdesk/plugins/push/server/hd_mobile_push_hd_48.png" //
)
public class HelpDeskPushServerPlugin implements ServerPlugin {

    /**
     * Message bundle used by the action handler to build the localized push titles and message
     * texts.
     */
    public static final I18nMessages MSG                  = new I18nMessages( "com.inet.helpdesk.plugins.push.i18n.ConfigStructure",
                                                                      HelpDeskPushServerPlugin.class );

    private HelpDeskPushTicketActionHandler actionHandler;

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        container.add( new ConfigHelpProvider( "configuration", 1547,
                Permission.valueOfExistingOrCreate( "configuration" ) ) {
        } );
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Resolves a resource ID to its user group when a notification arrives. The cast expects
        // the installed group manager to implement the help desk group manager interface.
        Function<Integer, UserGroupInfo> resProvider = ((resID -> ((IHelpDeskUserGroupManager)UserGroupManager.getInstance()).getUserGroupInfoForResourceId(resID)));
        actionHandler = new HelpDeskPushTicketActionHandler( resProvider );
        spm.register( ResourceNotificationListener.class, actionHandler);
        // helpdesksetupwizard is only an optional dependency, so the database setup step is added
        // only when that plugin is actually loaded.
        if( spm.isPluginLoaded( "helpdesksetupwizard" ) ) {
            spm.register( SetupStep.class, new PushDatabaseSetupStep() );
        }
        spm.register( UserDeviceTokenConnector.class, new UserDeviceTokenConnectorImpl());
    }
    
    @Override
    public void init(ServerPluginManager spm) {
    
        // The push service is injected here rather than in the constructor, so the handler has
        // none until init runs.
        PushService service = spm.getSingleInstance( PushService.class );
        actionHandler.setPushService(service);
    
        // The connector is read back from the plugin manager rather than kept from
        // registerExtension, so the single registered UserDeviceTokenConnector is the one the
        // handler uses.
        UserDeviceTokenConnector deviceTokenConnector = spm.getSingleInstance( UserDeviceTokenConnector.class );
        actionHandler.setDeviceTokenConnector(deviceTokenConnector);
        
    }
    
    @Override
    public void reset()
    {
        // Nothing to do
    }

    @Override
    public void restart()
    {
        // Nothing to do
    }
}
