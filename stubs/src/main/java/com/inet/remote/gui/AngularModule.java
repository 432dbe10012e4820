// Stand-in for the platform's browser application module base, written from the program's calls; not the maker's code.
package com.inet.remote.gui;

import com.inet.permissions.Permission;

import java.io.Serializable;
import java.net.URL;

/**
 * Base of a browser application module; the subclasses give its path, name and look.
 */
public abstract class AngularModule implements IModule, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        String path = getPath();
        return path == null ? getClass().getSimpleName() : path.replace( "/", "" );
    }

    @Override
    public String getPath() {
        return "/" + getClass().getSimpleName().toLowerCase();
    }

    @Override
    public String getDescription() {
        return "";
    }

    /**
     * @return the module's colour as "#RRGGBB"
     */
    public String getColor() {
        return "#888888";
    }

    /**
     * @return the URL of a small icon, or null
     */
    public String getIconUrl() {
        return null;
    }

    @Override
    public URL getBigIconUrl( int size ) {
        return null;
    }

    /**
     * @return true if the module is hidden from the start page
     */
    public boolean isInternal() {
        return false;
    }

    /**
     * @return the permission a user needs to see the module, or null
     */
    public Permission getRequiredPermission() {
        return null;
    }

    /**
     * @return true if the module needs a signed-in user
     */
    public boolean authenticationRequired() {
        return true;
    }

    /**
     * @return true if a veto may stop the module
     */
    public boolean blockableByVeto() {
        return true;
    }

    /**
     * @return whether the current user may open the module
     */
    public boolean isAccessAllowed() {
        return true;
    }

    /**
     * @return true if the module is offered in recovery mode
     */
    public boolean availableInRecovery() {
        return false;
    }
}
