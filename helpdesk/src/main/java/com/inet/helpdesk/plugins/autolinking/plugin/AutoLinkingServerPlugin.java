/*
 * Sets up the auto-linking server plugin. A static block builds the default value of the auto-link
 * configuration key. registerExtension hooks in a ticket-text render extension, which turns
 * matches into links when HTML step text is shown, and a configuration structure provider, which
 * edits the same key. init, reset and restart do nothing.
 */
package com.inet.helpdesk.plugins.autolinking.plugin;

import com.inet.config.ConfigKey;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.helpdesk.plugins.autolinking.server.AutoLinkEntry;
import com.inet.helpdesk.plugins.autolinking.server.AutoLinkExtension;
import com.inet.helpdesk.plugins.autolinking.server.AutoLinkValue;
import com.inet.helpdesk.plugins.autolinking.server.AutoLinkingStructureProvider;
import com.inet.helpdesk.plugins.ticketlist.api.display.TicketTextRenderExtension;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;

import javax.annotation.Nonnull;

/**
 * The plugin with its things
 *
 */
@PluginInfo(id = "autolinking", dependencies = "helpdesk;ticketlist", optionalDependencies = "", group = "tickets", packages = "", //
        version = "26.10.199", icon = "com/inet/helpdesk/plugins/autolinking/plugin/autolinking_48.png") //
public class AutoLinkingServerPlugin implements ServerPlugin
{
    /*
     * The config-ids
     */

    public static final ConfigKey CONFIG_AUTO_LINKS;

    static {
        // The default has one entry: "#" followed by digits, optionally grouped in threes with "."
        // or ",". Group 1 captures the number with its separators, so "#1.234" yields "1.234".
        // {id_int} then turns that into the plain integer for the ticket URL.
        AutoLinkValue defaultval = new AutoLinkValue();
        defaultval.add(new AutoLinkEntry("#([0-9]+([.,][0-9]{3})*)", "{serverurl}/ticketlist/ticket/{id_int}"));
        // The key takes its default as a JSON string, so the list is serialized with the same Json
        // class that AutoLinkValue uses.
        String defaultjson = new Json().toJson(defaultval);
        CONFIG_AUTO_LINKS = new ConfigKey("autolinks", defaultjson, AutoLinkValue.class);
    }

    @Override
    public void registerHelp( HelpProviderContainer helpManager )
    {
        // Help for the configuration area, limited to users holding the CONFIGURATION permission.
        helpManager.add( new HelpProviderImpl( "configuration", 9531, false, new Permission[] {Permission.CONFIGURATION} ) //
        {
        } );
    }

    @Override
    public void registerExtension( @Nonnull ServerPluginManager serverPluginManager )
    {
        // register the extension that resolves the IDs and changes them to links
        serverPluginManager.register( TicketTextRenderExtension.class, new AutoLinkExtension() );
        // register the configuration entry
        serverPluginManager.register( ConfigStructureProvider.class, new AutoLinkingStructureProvider() );
    }

    /**
     * Nothing to initialise, because the registrations already happen in registerExtension.
     */
    @Override
    public void init( @Nonnull ServerPluginManager serverPluginManager )
    {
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
