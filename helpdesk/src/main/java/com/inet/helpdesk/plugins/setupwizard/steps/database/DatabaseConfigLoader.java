package com.inet.helpdesk.plugins.setupwizard.steps.database;

import com.inet.config.Configuration;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.lib.json.Json;

/**
 * Loads the database config info from a {@link Configuration}.
 *
 */
public class DatabaseConfigLoader
{

    /**
     * Creates a instance.
     */
    public DatabaseConfigLoader()
    {
        super();
    }

    /**
     * Load the database info for the hds database.
     *
     * @param config to get info from
     * @return the configuration info or <code>null</code>.
     */
    public DatabaseConfigInfo loadConfig( Configuration config ) {
        // A null configuration is a caller error. A configuration without DB_CONFIGS returns null
        // instead.
        if( config == null )
        {
            throw new IllegalArgumentException( "configuration must not be null" );
        }
        String infoJson = config.get( HDConfigKeys.DB_CONFIGS.getKey() );
        if( infoJson == null )
        {
            return null;
        }
        DatabaseConfigInfoList list = new Json().fromJson( infoJson, DatabaseConfigInfoList.class );
        // Only the entry stored under "HDS" is returned; other database entries are ignored.
        return list.get( "HDS" );
    }
}
