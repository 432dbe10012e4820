package com.inet.helpdesk.plugins.setupwizard.migrators.database;

import com.inet.config.Configuration;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.lib.json.Json;

/**
 * This class may be used to extract HDS database connection information from a {@link Configuration} object.
 */
public class DatabaseSettingsExtractor {

    /**
     * Returns the HDS configuration database info, stored in the given configuration.
     *
     * @param cfg the configuration to extract the HDS data from
     * @return the extracted database info, or {@code null} if none are present
     * @throws IllegalArgumentException if {@code cfg} is {@code null}
     */
    public DatabaseConfigInfo extract( Configuration cfg ) {
        if( cfg == null ) {
            throw new IllegalArgumentException( "configuration must not be null" );
        }
        String dbConfigInfosJson = cfg.get( HDConfigKeys.DB_CONFIGS.getKey() );
        // No stored list means no HDS settings. Callers treat null as "not configured".
        if( dbConfigInfosJson == null ) {
            return null;
        }
        DatabaseConfigInfoList dbConfigInfos = new Json().fromJson( dbConfigInfosJson, DatabaseConfigInfoList.class );
        // Only the entry named "HDS" is used; other databases in the list are ignored.
        return dbConfigInfos.get( "HDS" );
    }
}
