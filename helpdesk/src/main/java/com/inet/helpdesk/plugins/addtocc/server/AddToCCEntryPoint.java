/*
 * Tells the plugin framework which client-side code this server plugin ships. getClientPlugins
 * builds four extensions, each pairing an extension id with a client class name, wraps them all in
 * one ClientPlugin and returns that plugin as the only entry of a list.
 */
package com.inet.helpdesk.plugins.addtocc.server;

import com.inet.plugin.PluginEntryPoint;
import com.inet.helpdesk.plugin.extensionpoint.DbFieldValueReplacementExtension;
import com.inet.helpdesk.plugin.extensionpoint.OpenEmailDialogListenerExtension;
import com.inet.helpdesk.plugin.extensionpoint.TableColumnValueProviderExtension;
import com.inet.helpdesk.plugin.extensionpoint.WorkflowTableModelCustomizerExtension;
import com.inet.plugin.client.ClientPlugin;
import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

import java.util.ArrayList;

/**
 * Holds no state, so every call to getClientPlugins builds fresh objects and calls need no order.
 */
public class AddToCCEntryPoint implements PluginEntryPoint
{

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<ClientPlugin> getClientPlugins()
    {
        // The client classes are given as strings, so renaming them on the client side means
        // changing these names too.
        ArrayList<AbstractExtension> extensions = new ArrayList<>();

        // Each extension id starts with the plugin id and a dot, and the ids differ by suffix
        // only, so the four extensions stay apart under one prefix.
        extensions.add(new DbFieldValueReplacementExtension(
                "addrecipientstocc.replacefield",
                "com.inet.helpdesk.plugins.addtocc.client.AddToCCReplacementPanelController"));

        extensions.add(new OpenEmailDialogListenerExtension(
                "addrecipientstocc.openemaildialoglistener",
                "com.inet.helpdesk.plugins.addtocc.client.OpenEmailDialogListenerImpl"));

        extensions.add(new TableColumnValueProviderExtension(
                "addrecipientstocc.customcolumnvalue",
                "com.inet.helpdesk.plugins.addtocc.client.AddToCCTableColumnValueProvider"));

        extensions.add(new WorkflowTableModelCustomizerExtension(
                "addrecipientstocc.workflowtablecustomizer",
                "com.inet.helpdesk.plugins.addtocc.client.AddToCCWorkflowTableModelCustomizer"));

        // The id matches the plugin id "addrecipientstocc"; the client code comes from client.jar.
        ClientPlugin clientPlugin =
                new ClientPlugin("addrecipientstocc",
                                 "com.inet.helpdesk.plugins.addtocc",
                                                            "client.jar",
                                                            extensions);

        // The list is created on every call, so a caller that changes the returned list does not
        // affect later calls.
        ArrayList<ClientPlugin> plugins = new ArrayList<>();
        plugins.add(clientPlugin);
        return plugins;
    }
}
