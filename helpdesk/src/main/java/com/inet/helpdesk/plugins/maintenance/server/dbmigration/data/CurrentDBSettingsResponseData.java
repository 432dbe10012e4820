/*
 * Carries the reply for the current-settings request: the configured HDS database and the SQL
 * Server instances that were found. The private no-argument constructor exists only so JSON
 * deserialization can create instances.
 */
package com.inet.helpdesk.plugins.maintenance.server.dbmigration.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.config.DatabaseConfigInfo;

import java.util.ArrayList;

/**
 * Data for the {@link GetCurrentDBSettingsHandler}
 */
@JsonData
public class CurrentDBSettingsResponseData {

    private DatabaseConfigInfo currentDB;

    private ArrayList<DatabaseConfigInfo> availableMsSQLServer;

    @SuppressWarnings("unused")
    private CurrentDBSettingsResponseData() {
        //needed for json
    }

    public CurrentDBSettingsResponseData( DatabaseConfigInfo currentDB, ArrayList<DatabaseConfigInfo> availableMsSQLServer ) {
        this.currentDB = currentDB;
        this.availableMsSQLServer = availableMsSQLServer;
    }
}
