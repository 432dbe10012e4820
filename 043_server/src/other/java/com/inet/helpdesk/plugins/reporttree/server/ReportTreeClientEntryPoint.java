/*
 * Supplies the helpdesk client with one client plugin, "reporttree", whose only extension adds a
 * main dialog identified by a client class name.
 */
package com.inet.helpdesk.plugins.reporttree.server;

import com.inet.helpdesk.plugin.extensionpoint.MainDialogExtension;
import com.inet.plugin.PluginEntryPoint;
import com.inet.plugin.client.ClientPlugin;
import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

import java.util.ArrayList;

/**
 * Entry point for the report tree client plugin.
 *
 */
public class ReportTreeClientEntryPoint implements PluginEntryPoint {

    @Override
    public ArrayList<ClientPlugin> getClientPlugins() {
        ArrayList<AbstractExtension> extensions = new ArrayList<>();
        // The dialog class is given only as a string, so this server code never loads it.
        MainDialogExtension ext = new MainDialogExtension("reporttree.dialog", "com.inet.helpdesk.dialogs.reports.ReportTreeMainDialog");
        extensions.add(ext);

        ArrayList<ClientPlugin> result = new ArrayList<>();
        result.add(new ClientPlugin("reporttree", "com.inet.helpdesk.plugins.reporttree", null, extensions));
        return result;
    }
}
