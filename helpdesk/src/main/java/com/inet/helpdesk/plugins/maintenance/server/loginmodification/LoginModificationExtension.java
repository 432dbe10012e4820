/*
 * Registers the login modification page with the maintenance framework, giving it an ID, a
 * localized name, a page path and a help key.
 */
package com.inet.helpdesk.plugins.maintenance.server.loginmodification;

import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceExtension;

/**
 * MaintenanceExtension for login modification
 */
public class LoginModificationExtension implements MaintenanceExtension {

    /**
     * {@inheritDoc}
     */
    public String getId() {
        return "loginmodification";
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg( "loginmodification.title" );
    }

    /**
     * {@inheritDoc}
     */
    public String getHtmlPage() {
        // Relative path of the page that the maintenance UI loads for this extension.
        return "weblib/loginmodification/loginmodification.html";
    }

    /**
     * {@inheritDoc}
     */
    public String getHelpKey() {
        return "maintenance.helpdesk.loginmodification";
    }
}
