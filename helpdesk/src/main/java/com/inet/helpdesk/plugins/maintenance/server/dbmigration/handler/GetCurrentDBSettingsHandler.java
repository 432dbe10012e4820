/*
 * Answers a parameterless maintenance request with the current HDS database configuration and a
 * list of SQL Server instances found by SqlServerSearcher. The configuration is read as JSON from
 * the current maintenance configuration, falling back to the key's default, and its password is
 * masked before the object is returned.
 */
package com.inet.helpdesk.plugins.maintenance.server.dbmigration.handler;

import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.utils.SqlServerSearcher;
import com.inet.helpdesk.plugins.maintenance.server.dbmigration.data.CurrentDBSettingsResponseData;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.MaintenanceHelper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Returns all available databases which are the current and if an mssql server is detected available mssql server.
 */
public class GetCurrentDBSettingsHandler extends MaintenanceHandler<Void, CurrentDBSettingsResponseData> {

    public String getMethodName() {
        return "maintenance_dbmigration_getcurrentdbsettings";
    }

    @SuppressFBWarnings(value = "HARD_CODE_PASSWORD", justification = "Sets the password for the migration")
    @Override
    public CurrentDBSettingsResponseData invoke( Void v ) throws ClientMessageException {
        String dbConfigValue = MaintenanceHelper.getCurrentConfiguration().get( HDConfigKeys.DB_CONFIGS.getKey(), HDConfigKeys.DB_CONFIGS.getDefault() );
        DatabaseConfigInfoList dbConfigs = new Json().fromJson( dbConfigValue, DatabaseConfigInfoList.class );
        // A missing HDS entry yields null, which is passed on unchanged as the current database.
        DatabaseConfigInfo hdsConfig = dbConfigs.get( "HDS" );
        if( hdsConfig != null ) {
            String decodedPassword = hdsConfig.getDecodedPassword();
            // Replaces the real password with the literal "set" when one is stored, or with an
            // empty string otherwise, so the reply only tells the client whether a password
            // exists.
            if(decodedPassword.length() > 0) {
                hdsConfig.setEncodedPassword( "set" );
            } else {
                hdsConfig.setEncodedPassword( "" );
            }
        }
        DatabaseConfigInfoList availableMsSQLServer = SqlServerSearcher.generateList();
        return new CurrentDBSettingsResponseData( hdsConfig, availableMsSQLServer );
    }
}
