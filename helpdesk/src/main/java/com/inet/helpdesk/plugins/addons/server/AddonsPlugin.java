/*
 * Declares the server plugin for the add-ons feature, which requires the helpdesk plugin and
 * optionally uses the help plugin. Its only work happens in registerExtension, which hands an
 * AddonsEntryPoint to the plugin manager; init, reset and restart do nothing.
 */
package com.inet.helpdesk.plugins.addons.server;

import com.inet.plugin.PluginEntryPoint;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

@PluginInfo( id = "addons",
             dependencies = "helpdesk",
             optionalDependencies = "help",
             description = "Display additional, configurable buttons in the i-net HelpDesk Desktop Client.",
             description_de = "Anzeige von zusätzlich definierbare Knöpfe im i-net HelpDesk Desktop Client.",
             group = "helpdesk",
             flags = "core",
             version = "8.3")
public class AddonsPlugin implements ServerPlugin
{

    @Override
    public void init( ServerPluginManager spm )
    {
        // nothing to initialize
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // register the ClientPlugin entry point
        spm.register(PluginEntryPoint.class, new AddonsEntryPoint());
    }

    @Override
    public void reset()
    {
        // nothing to reset
    }

    @Override
    public void restart()
    {
        // not needed
    }

}
