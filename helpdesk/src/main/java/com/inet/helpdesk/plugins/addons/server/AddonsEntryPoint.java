/*
 * Builds the client plugin for the add-ons feature. Each call to getClientPlugins reads the
 * configured add-on list and wraps it in one AddonExtension. That extension is packaged with a
 * fixed id and package path into a ClientPlugin, which is returned as the only element of a new
 * list.
 */
package com.inet.helpdesk.plugins.addons.server;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.plugins.setupwizard.migrators.addons.AddonConfigList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.plugin.extensionpoint.AddonExtension;
import com.inet.plugin.PluginEntryPoint;
import com.inet.plugin.client.ClientPlugin;
import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

import java.util.ArrayList;

/**
 * Entry point for the {@link ClientPlugin} registration.
 */
public class AddonsEntryPoint implements PluginEntryPoint
{
    /**
     * Static handle on the add-on configuration key, shared by all instances; its value is fetched
     * only inside getClientPlugins.
     */
    private static final ConfigValue<AddonConfigList> ADDON_CONFIGS = new ConfigValue<>(HDConfigKeys.ADDON_CONFIGS);

    @Override
    public ArrayList<ClientPlugin> getClientPlugins()
    {
        ArrayList<ClientPlugin> plugins = new ArrayList<>();
        String id = "addonsPlugin";
        String path = "com.inet.helpdesk.plugins.addons";

        ArrayList<AbstractExtension> extensions = new ArrayList<>();
        extensions.add(new AddonExtension("addonExtensionID", ADDON_CONFIGS.get()));

        ClientPlugin clientPlugin = new ClientPlugin(id, path, null, extensions);
        plugins.add(clientPlugin);
        return plugins;
    }
}
