package com.inet.helpdesk.usersandgroups;

import com.inet.config.ConfigValue;
import com.inet.config.RecoveryConfigValue;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;

/**
 * Creates the key of the search indexes of the help desk's data (users, groups, assets): it names the help desk
 * database, so an index is built anew when the help desk uses another database.
 */
public class HelpDeskReindexKeyGenerator {

    private static final ConfigValue<DatabaseConfigInfoList> DB_CONFIGS          = new ConfigValue<>( HDConfigKeys.DB_CONFIGS );

    private static final ConfigValue<DatabaseConfigInfoList> RECOVERY_DB_CONFIGS = new RecoveryConfigValue<>( HDConfigKeys.DB_CONFIGS );

    /**
     * @param useOriginalInRecoveryMode whether the original configuration counts while the recovery configuration
     *            is active
     * @return the key, e.g. "HDS:jdbc:mariadb://localhost:3306/helpdesk;helpdesk"
     */
    public static String createReindexKey( boolean useOriginalInRecoveryMode ) {
        DatabaseConfigInfoList list = (useOriginalInRecoveryMode ? DB_CONFIGS : RECOVERY_DB_CONFIGS).get();
        DatabaseConfigInfo hds = list == null ? null : list.get( "HDS" );
        if( hds == null ) {
            return "HDS:";
        }
        return "HDS:" + hds.getUrl() + ";" + hds.getUser();
    }
}
