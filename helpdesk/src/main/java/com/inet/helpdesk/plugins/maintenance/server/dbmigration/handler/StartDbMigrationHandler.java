/*
 * Starts a database migration from the currently configured HDS database to the target described
 * by the client. Input is first validated by ValidateDBSettingsHandler, and its exception aborts
 * the request before anything starts. The source config is then read from the current
 * configuration, and the target is built with the same convertInput the validator uses. The runner
 * receives both configs, the raw input and the system credentials.
 */
package com.inet.helpdesk.plugins.maintenance.server.dbmigration.handler;

import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.plugins.maintenance.server.dbmigration.data.MigrateDbSettings;
import com.inet.helpdesk.plugins.maintenance.server.dbmigration.data.ValidateDbSettingsResponseData;
import com.inet.helpdesk.plugins.maintenance.server.dbmigration.runner.DbMigrationRunner;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.MaintenanceHelper;

/**
 * Handler for running DB Migration.
 *
 */
public class StartDbMigrationHandler extends MaintenanceHandler<MigrateDbSettings, ValidateDbSettingsResponseData> {

    /**
     * {@inheritDoc}
     */
    public String getMethodName() {
        return "maintenance_dbmigration_startdbmigration";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ValidateDbSettingsResponseData invoke( MigrateDbSettings input ) throws ClientMessageException {
        // Must run before convertInput, which relies on a non-null password for non-windows
        // actions and on a known driver name.
        ValidateDbSettingsResponseData result = new ValidateDBSettingsHandler().invoke(input);

        String dbConfigValue = MaintenanceHelper.getCurrentConfiguration().get( HDConfigKeys.DB_CONFIGS.getKey(), HDConfigKeys.DB_CONFIGS.getDefault() );
        DatabaseConfigInfoList dbConfigs = new Json().fromJson( dbConfigValue, DatabaseConfigInfoList.class );
        DatabaseConfigInfo sourceInfo = dbConfigs.get( "HDS" );

        DatabaseConfigInfo targetInfo = ValidateDBSettingsHandler.convertInput(input);

        // Get the user actions
        String systemuser = null;
        String systempassword = null;
        // System credentials are forwarded only for action "new"; for any other action the runner
        // gets null for both.
        if ("new".equals(input.getUseraction())) {
            // Set systemuser and password
            systemuser = input.getSystemuser();
            systempassword = input.getSystempassword();
        }

        DbMigrationRunner.getInstance().startMigration(sourceInfo, targetInfo, systemuser, systempassword, input);

        return result;
    }

}
