package com.inet.helpdesk.config.migrator;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;
import com.inet.helpdesk.config.HDConfigKeys;

/**
 * Migrator to set a default read follow up status only if no status is set.
 */
public class ReadFollowUpStatusMigrator implements ConfigurationMigrator {

    /**
     * Stored as its decimal string, "103".
     */
    private static final int LEGACY_READ_STATUS = 103;

    @Override
    public void migrate( Configuration config )
    {
        // only set the default value if no status is configured yet
        String followUpStatus = config.get( HDConfigKeys.SET_READ_FOLLOW_UP_STATUS.getKey() );
        // Any stored value is kept; only a missing one receives the legacy status.
        if( followUpStatus == null)
        {
            config.put( HDConfigKeys.SET_READ_FOLLOW_UP_STATUS,
                        Integer.toString( LEGACY_READ_STATUS ) );
        }
    }
}
