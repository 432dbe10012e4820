/*
 * Builds the client-side plugins that add ad-hoc reporting to the Reports view, but only for users
 * with access to the ad-hoc module. getClientPlugins returns two ClientPlugin objects under the
 * same plugin ID. The first carries only a client jar and no extensions. The second carries a tree
 * node for stored layouts, the actions bound to that node and a toolbar button. Each action is
 * linked to the tree node by the shared id "adhoc.tree.stored" and to particular nodes by a key
 * node binding.
 */
package com.inet.helpdesk.adhoc.server;

import com.inet.adhoc.server.cache.impl.permissions.WebPermissions;
import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.adhoc.shared.AdHocConnector;
import com.inet.plugin.PluginEntryPoint;
import com.inet.helpdesk.plugin.extensionpoint.ReportTreeNodeActionExtension;
import com.inet.helpdesk.plugin.extensionpoint.ReportTreeNodeExtension;
import com.inet.helpdesk.plugin.extensionpoint.ReportsToolbarExtension;
import com.inet.http.servlet.ClientLocale;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.client.ClientPlugin;
import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Entrypoint class
 */
@SuppressWarnings("static-method")
public class AdHocEntryPoint implements PluginEntryPoint
{

    /**
     * @see com.inet.plugin.PluginEntryPoint#getClientPlugins()
     */
    @Override
    public ArrayList<ClientPlugin> getClientPlugins()
    {
        // The locale is read from the current thread, so every label below is resolved in the
        // language of the requesting client.
        Locale locale = ClientLocale.getThreadLocale();
        I18nMessages msg = new I18nMessages("com.inet.helpdesk.adhoc.server.i18n.LanguageResources", this);

        // Without the ad-hoc module permission an empty list is returned, so the client receives
        // neither jar nor any extension.
        if (!SystemPermissionChecker.checkAccess( WebPermissions.MODULE_ADHOC ) ) {
            return new ArrayList<>();
        }

        // Add a node for stored layouts to the Reports navigation tree
        String pluginID = AdHocServerPlugin.class.getAnnotation( PluginInfo.class ).id();
        // Both plugins take their ID from the PluginInfo annotation on AdHocServerPlugin. This one
        // gets an empty extension list, so it only delivers its jar.
        ClientPlugin adhocClient = new ClientPlugin( pluginID, "com.inet.adhoc", "adhocClient.jar", new ArrayList<AbstractExtension>( 0 ) );

        ArrayList<AbstractExtension> extensions = new ArrayList<>();
        // The data source is the connector class name plus "/getReportsTreeStored", which names
        // the AdHocPacketHandler method that supplies this node's children.
        extensions.add( new ReportTreeNodeExtension( "adhoc.tree.stored", AdHocConnector.class.getName() + "/getReportsTreeStored",
                          msg.getMsg( locale, "rootstored" ), msg.getMsg( locale, "rootstored.description" ), "com/inet/helpdesk/adhoc/server/images/save_16.gif" ) );
        ReportTreeNodeActionExtension nodeAction;
        // The nodeAction variable is reused for every action, so each instance must be added to
        // the list before the variable is reassigned.
        nodeAction = new ReportTreeNodeActionExtension( "adhoc.tree.stored", "com.inet.helpdesk.adhoc.client.action.RenderStoredAction", msg.getMsg( locale, "openstored" ), null );
        nodeAction.setActionCommand( "commandRender" );
        nodeAction.setKeyNodeBinding( "leaf" );
        extensions.add( nodeAction );

        // The same OpenLayoutAction class is registered twice with different commands, bindings
        // and labels; the binding "leaf0" or "leaf1" decides which nodes show which entry.
        nodeAction = new ReportTreeNodeActionExtension( "adhoc.tree.stored", "com.inet.helpdesk.adhoc.client.action.OpenLayoutAction", msg.getMsg( locale, "editstored" ), null );
        nodeAction.setActionCommand( "commandEdit0" );
        nodeAction.setKeyNodeBinding( "leaf0" );
        extensions.add( nodeAction );

        nodeAction = new ReportTreeNodeActionExtension( "adhoc.tree.stored", "com.inet.helpdesk.adhoc.client.action.OpenLayoutAction", msg.getMsg( locale, "editforeign" ), null );
        nodeAction.setActionCommand( "commandEdit1" );
        nodeAction.setKeyNodeBinding( "leaf1" );
        extensions.add( nodeAction );

        // Delete shares the "leaf0" binding with the first edit action, so both appear on the same
        // nodes.
        nodeAction = new ReportTreeNodeActionExtension( "adhoc.tree.stored", "com.inet.helpdesk.adhoc.client.action.RemoveStoredAction", msg.getMsg( locale, "removestored" ), null );
        nodeAction.setActionCommand( "commandDelete" );
        nodeAction.setKeyNodeBinding( "leaf0" );
        extensions.add( nodeAction );

        // This action is bound to "root" rather than a leaf and is the only node action with an
        // icon.
        nodeAction = new ReportTreeNodeActionExtension( "adhoc.tree.stored", "com.inet.helpdesk.adhoc.client.action.NewReportAction", msg.getMsg( locale, "newreport" ), "com/inet/helpdesk/adhoc/server/images/mod_adhoc.gif" );
        nodeAction.setActionCommand( "commandNew" );
        nodeAction.setKeyNodeBinding( "root" );
        extensions.add( nodeAction );

        // The toolbar button runs the same NewReportAction class with the same "commandNew"
        // command as the root node action.
        ReportsToolbarExtension reportsToolbarExtension = new ReportsToolbarExtension( "adhoc.button.newreport", "com.inet.helpdesk.adhoc.client.action.NewReportAction", "AdHocNewReport", msg.getMsg( locale, "newreport" ), "com/inet/helpdesk/adhoc/server/images/mod_adhoc.gif" );
        reportsToolbarExtension.setActionCommand( "commandNew" );
        reportsToolbarExtension.setToolTip( msg.getMsg( locale, "tooltip.newreport" ) );
        nodeAction.setKeyNodeBinding( "root" );
        extensions.add( reportsToolbarExtension );


        // Only this second plugin carries the extensions; it is added after the extension-less
        // one.
        ClientPlugin adhocPlugin = new ClientPlugin( pluginID, "com.inet.helpdesk.adhoc", "client.jar", extensions );
        ArrayList<ClientPlugin> plugins = new ArrayList<>();
        plugins.add( adhocClient );
        plugins.add( adhocPlugin );

        return plugins;
    }

}
