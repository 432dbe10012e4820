package com.inet.helpdesk.plugins.swingclient.module;

import java.net.URL;

import com.inet.helpdesk.plugins.swingclient.SwingClientServerPlugin;
import com.inet.permissions.Permission;
import com.inet.remote.gui.AngularModule;

/**
 * The module of the web interface from which the users start the desktop client.
 */
public class SwingClientModule extends AngularModule {

    /** The path of the module; {@link SwingClientAngularApplicationServlet} serves it. */
    static final String PATH = "/swingclient";

    @Override
    public String getName() {
        return SwingClientServerPlugin.MSG.getMsg( "swingclient.module.name" );
    }

    @Override
    public String getPath() {
        return PATH;
    }

    @Override
    public String getDescription() {
        return SwingClientServerPlugin.MSG.getMsg( "swingclient.module.description" );
    }

    @Override
    public URL getBigIconUrl( int size ) {
        return null;
    }

    @Override
    public Permission getRequiredPermission() {
        return null;
    }

    @Override
    public boolean authenticationRequired() {
        return true;
    }
}
