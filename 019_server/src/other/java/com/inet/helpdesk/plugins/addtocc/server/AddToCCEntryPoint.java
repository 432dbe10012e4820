/*
 * Describes the client side of the plugin to the server as one ClientPlugin. It is loaded from
 * "client.jar" in package com.inet.helpdesk.plugins.addtocc and carries four extensions. They
 * cover field value replacement, an email dialog listener, custom column values and workflow table
 * customization. The client classes are named only by strings, so renaming one on the client side
 * must be matched here by hand.
 */
package com.inet.helpdesk.plugins.addtocc.server;

import com.inet.helpdesk.plugin.extensionpoint.DbFieldValueReplacementExtension;
import com.inet.helpdesk.plugin.extensionpoint.OpenEmailDialogListenerExtension;
import com.inet.helpdesk.plugin.extensionpoint.TableColumnValueProviderExtension;
import com.inet.helpdesk.plugin.extensionpoint.WorkflowTableModelCustomizerExtension;
import com.inet.plugin.PluginEntryPoint;
import com.inet.plugin.client.ClientPlugin;
import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

import java.util.ArrayList;

public class AddToCCEntryPoint implements PluginEntryPoint {

    @Override
    public ArrayList<ClientPlugin> getClientPlugins() {
        // Each extension pairs an id prefixed with the plugin id with the fully qualified name of
        // the client class that implements it.
        ArrayList<AbstractExtension> extensions = new ArrayList<>();
        extensions.add(new DbFieldValueReplacementExtension("addrecipientstocc.replacefield", 
                "com.inet.helpdesk.plugins.addtocc.client.AddToCCReplacementPanelController"));
        extensions.add(new OpenEmailDialogListenerExtension("addrecipientstocc.openemaildialoglistener",
                "com.inet.helpdesk.plugins.addtocc.client.OpenEmailDialogListenerImpl"));
        extensions.add(new TableColumnValueProviderExtension("addrecipientstocc.customcolumnvalue",
                "com.inet.helpdesk.plugins.addtocc.client.AddToCCTableColumnValueProvider"));
        extensions.add(new WorkflowTableModelCustomizerExtension("addrecipientstocc.workflowtablecustomizer",
                "com.inet.helpdesk.plugins.addtocc.client.AddToCCWorkflowTableModelCustomizer"));

        ClientPlugin clientPlugin = new ClientPlugin("addrecipientstocc", "com.inet.helpdesk.plugins.addtocc", "client.jar", extensions);

        // A new single-element list is built on every call.
        ArrayList<ClientPlugin> plugins = new ArrayList<>();
        plugins.add(clientPlugin);
        return plugins;
    }

}
