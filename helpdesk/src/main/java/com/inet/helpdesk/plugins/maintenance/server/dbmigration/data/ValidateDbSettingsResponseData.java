package com.inet.helpdesk.plugins.maintenance.server.dbmigration.data;

import com.inet.annotations.JsonData;

/**
 * Data for the {@link StartDbMigrationHandler} and {@link ValidateDBSettingsHandler}
 */
@JsonData
public class ValidateDbSettingsResponseData {

    /**
     * The only content of the response: the request id copied from MigrateDbSettings.
     */
    private int requestid;

    @SuppressWarnings("unused")
    private ValidateDbSettingsResponseData() {
        //needed for json
    }

    public ValidateDbSettingsResponseData( int requestid ) {
        this.requestid = requestid;
    }
}
