/*
 * Configures one add-on, fetches the start info over RPC as the desktop client does, and loads the
 * add-ons plugin from it into a client-side plugin manager to read the add-on's title back.
 */
package com.inet.helpdesk.plugins.swingclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.TestServer;
import com.inet.helpdesk.WebClient;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugin.StartInfoResponse;
import com.inet.helpdesk.plugin.extensionpoint.AddonExtension;
import com.inet.lib.json.Json;
import com.inet.plugin.client.ClientPlugin;

/**
 * The desktop client's start: the server hands it its client plugins, among them the configured add-ons.
 */
public class StartInfoAddonsTest {

    @BeforeAll
    public static void start() throws Exception {
        TestServer.start();
    }

    @Test
    public void startInfoHandsTheAddonsPluginOnceWithItsAddons() throws Exception {
        // The add-on config is a JSON array with one entry titled "Intranet", the title the last
        // assertion expects back.
        ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.ADDON_CONFIGS,
                        "[{\"className\":\"addons.Links\",\"title\":\"Intranet\",\"type\":\"1\",\"requiredRights\":\"0\",\"dialogKey\":\"0\"}]" );
        String body = WebClient.admin( "desktop" ).send( "POST", "/rpc/StartInfo", "null" ).body();

        // read as the desktop client reads it
        StartInfoResponse info = new Json().fromJson( body, StartInfoResponse.class );
        // Keeps only the plugins with the ID "addonsPlugin"; there must be exactly one, however
        // many client plugins the server sends.
        List<ClientPlugin> addons = info.getClientPlugins().stream().filter( p -> "addonsPlugin".equals( p.getID() ) ).collect( Collectors.toList() );
        // On failure the message lists every plugin ID the server sent.
        assertEquals( 1, addons.size(), info.getClientPlugins().stream().map( ClientPlugin::getID ).collect( Collectors.joining( "," ) ) );
        PluginManager client = new PluginManager();
        // Only the filtered plugin is loaded, so the add-on config has to travel inside that
        // plugin's own data.
        client.load( addons, null );
        List<AddonExtension> extensions = client.getExtensionsByPoint( AddonExtension.class );
        assertEquals( "Intranet", extensions.get( 0 ).getConfig().get( 0 ).getTitle() );
    }
}
