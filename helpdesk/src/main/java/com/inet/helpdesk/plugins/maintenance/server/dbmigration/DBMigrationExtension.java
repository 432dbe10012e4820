/*
 * Registers the database migration page with the maintenance area: a fixed id, a localized title,
 * the HTML page to load and a help key.
 */
package com.inet.helpdesk.plugins.maintenance.server.dbmigration;

import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceExtension;

/**
 * The database migration extension
 */
public class DBMigrationExtension implements MaintenanceExtension {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        // The id and the help key use the same string but are returned by separate methods.
        return "dbmigration";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("dbMigration.title");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHtmlPage() {
        return "weblib/dbmigration/dbmigration.html";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHelpKey() {
        return "dbmigration";
    }

}
