// Stand-in for the platform's mobile push plugin (an outside service; not configured here), written from the
// program's calls; not the maker's code.
package com.inet.push.server;

import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPluginManager;
import com.inet.push.server.api.PushService;

/**
 * The platform plugin "push": it makes mobile push count as loaded, so that the program's push plugin starts, and
 * registers the push service, which can reach no push server and answers every notification with the error that it
 * is not configured. The device tokens are kept by the program.
 */
@PluginInfo( id = "push", version = "1.0" )
public class PushServerPlugin extends EmptyServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        spm.register( PushService.class, PushService.NOT_CONFIGURED );
    }
}
