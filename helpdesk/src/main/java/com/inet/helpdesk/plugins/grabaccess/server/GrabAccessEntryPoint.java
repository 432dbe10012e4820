/*
 * Builds the client-side description of the grab access feature for the locale of the current
 * request thread. It returns one client plugin bundling three extensions. The first is a ticket
 * processing toolbar button that runs the client GrabAction class. The second is a presenter
 * listener that reacts to selection changes. The third is an update-cycle handler the client
 * polls. The button text and tooltip come from this plugin's language resources.
 */
package com.inet.helpdesk.plugins.grabaccess.server;

import com.inet.classloader.I18nMessages;
import com.inet.plugin.PluginEntryPoint;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingPresenterExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingToolbarExtension;
import com.inet.helpdesk.plugin.extensionpoint.UpdateCycleExtension;
import com.inet.helpdesk.plugins.grabaccess.shared.Constants;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.client.ClientPlugin;
import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

import java.util.ArrayList;
import java.util.Locale;

public class GrabAccessEntryPoint implements PluginEntryPoint
{

    /**
     * {@link I18nMessages} for this plugin
     */
    private I18nMessages msg = new I18nMessages("com.inet.helpdesk.plugins.grabaccess.server.i18n.LanguageResources", GrabAccessEntryPoint.class );

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<ClientPlugin> getClientPlugins()
    {
        // get locale
        Locale locale = ClientLocale.getThreadLocale();

        // get package of this plugin
        String pluginPackage = "com.inet.helpdesk.plugins.grabaccess";
        // The id is read from the server plugin's @PluginInfo annotation, so client and server
        // share one id; without that annotation, getAnnotation returns null and this line throws a
        // NullPointerException.
        String pluginID = GrabAccessServerPlugin.class.getAnnotation( PluginInfo.class ).id();

        // create extensions
        final ArrayList<AbstractExtension> extensions = new ArrayList<AbstractExtension>();

        //register button
        TicketProcessingToolbarExtension toolbarExtension = new TicketProcessingToolbarExtension( pluginID, pluginPackage
        + ".client.GrabAction", Constants.KEY_GRABACCESS_BUTTON, msg.getMsg( locale, "ButtonText" ), "com/inet/helpdesk/plugins/grabaccess/server/images/addon_grab_access_24.gif" );
        toolbarExtension.setToolTip( msg.getMsg( locale, "ButtonTooltip" ) );
        toolbarExtension.setKey( (char)1 );
        toolbarExtension.setSelectable( false );
        extensions.add( toolbarExtension );
        // Client classes are named only as strings, so renaming them is not caught by the
        // compiler.
        extensions.add( new TicketProcessingPresenterExtension( "grabaccess.listener",
            "com.inet.helpdesk.plugins.grabaccess.client.GrabSelectionChangedListener" ) );
        /**
         * register poll daemon
         */
        extensions.add( new UpdateCycleExtension( "grabaccess.handler", "com.inet.helpdesk.plugins.grabaccess.client.GrabAccessHandler" ) );

        // create ClientPlugin
        ArrayList<ClientPlugin> list = new ArrayList<>();
        // All three extensions ship in a single client.jar under the plugin id and package above.
        list.add( new ClientPlugin( pluginID, pluginPackage, "client.jar", extensions ) );
        return list;
    }
}
