/*
 * Supplies the client side of the report tree plugin: a single client plugin named "reporttree"
 * that carries one main-dialog extension, which names the dialog class the client opens for the
 * report tree.
 */
package com.inet.helpdesk.plugins.reporttree.server;

import com.inet.plugin.PluginEntryPoint;
import com.inet.helpdesk.plugin.extensionpoint.MainDialogExtension;
import com.inet.plugin.client.ClientPlugin;
import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

import java.util.ArrayList;

public class ReportTreeClientEntryPoint implements PluginEntryPoint
{

    /**
     * (non-Javadoc)
     * @see com.inet.plugin.PluginEntryPoint#getClientPlugins()
     *
     * @return the client plugin
     */
    @Override
    public ArrayList<ClientPlugin> getClientPlugins()
    {
        ArrayList<AbstractExtension> extensions = new ArrayList<AbstractExtension>();

        // The first argument is the extension's key and the second the client class name of the
        // dialog.
        MainDialogExtension ext = new MainDialogExtension( "reporttree.dialog",
                                                           "com.inet.helpdesk.dialogs.reports.ReportTreeMainDialog" );
        extensions.add( ext );

        ArrayList<ClientPlugin> result = new ArrayList<ClientPlugin>();
        result.add( new ClientPlugin( "reporttree", "com.inet.helpdesk.plugins.reporttree", null, extensions ) );
        return result;
    }

}
