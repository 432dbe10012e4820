/*
 * Clears the stored custom JDBC URL of the database entry when it equals, ignoring case, the URL
 * rebuilt from the entry's own settings. migrate gates this on the last migrated version.
 * restoreDefaultUrl does the comparison and writes the result back into the database config list.
 * buildJdbcUrl rebuilds the expected URL from driver, host, port, SID and catalog.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.database.bugfix;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.plugins.setupwizard.SetupModeDetector;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseSettingsExtractor;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.shared.utils.Version;

/**
 * Resets a corrupted custom connection url that is equal to the calculated connection url.
 * Only runs if the previously migrated version is lower than 8.3.
 */
public class CustomUrlCorrectionMigrator implements ConfigurationMigrator
{

    @Override
    public void migrate( Configuration config )
    {
        //Only run this migrator if the previously migrated version is lower than 8.3
        Version previousVersion = SetupModeDetector.lastMigratedVersion.get();
        // Runs only when a previous version is recorded and is below 8.3: 8.2 qualifies, while
        // 8.3, later versions and null are skipped.
        if(previousVersion != null && new Version("8.3").isHigherThan( previousVersion ))
        {
            restoreDefaultUrl( config );
        }
    }

    public void restoreDefaultUrl( Configuration config )
    {
        DatabaseSettingsExtractor dbExtractor = new DatabaseSettingsExtractor();
        DatabaseConfigInfo configInfo = dbExtractor.extract( config );
        if(configInfo == null || configInfo.getCustomUrl() == null) {
            //Nothing to do
            return;
        }
        // Any difference keeps the custom URL; when buildJdbcUrl returns an empty string, only an
        // empty custom URL matches.
        if( !configInfo.getCustomUrl().equalsIgnoreCase( buildJdbcUrl( configInfo ) ))
        {
            //Custom url is not the same as the calculated url, everything is fine
            return;
        }
        //Custom url equals the calculated url. Remove it from config entry
        configInfo.setCustomUrl( null );
        // The stored list is parsed again, the updated info replaces the entry the list returns
        // for HDS at that entry's position, and the list's string form is stored back under the
        // same key.
        DatabaseConfigInfoList configList = DatabaseConfigInfoList.valueOf( config.get( HDConfigKeys.DB_CONFIGS.getKey() ) );
        configList.set( configList.indexOf( configList.get( "HDS" ) ), configInfo );
        config.put( HDConfigKeys.DB_CONFIGS.getKey(), configList.toString() );
        SetupLogger.LOGGER.info( "[CustomUrlCorrection] Changed custom url back to normal." );
    }

    private String buildJdbcUrl( DatabaseConfigInfo dbCi )
    {
        // The other type has no computed URL, so an empty string is returned.
        if( DatabaseConfigInfo.DatabaseType.other.equals( dbCi.getDriver() ) )
        {
            return "";
        }
        String jdbcUrl = "jdbc:";
        String port = "";
        String jdbcBackend = dbCi.getDriver() + ":";

        String myHost = dbCi.getHost().trim();

        // ODBC needs no host: the driver part is followed directly by the catalog.
        if( DatabaseConfigInfo.DatabaseType.odbc.equals( dbCi.getDriver() ) )
        {
            jdbcUrl += jdbcBackend + dbCi.getCatalog();
        }
        else
        {
            if( myHost.length() == 0 )
            {
                return "";
            }
            else
            {
                if( DatabaseConfigInfo.DatabaseType.inetdae7.equals( dbCi.getDriver() ) )
                {
                    //jdbc:inetdae7:host[:port]?database=catalogName[&instance=instance]
                    boolean isInstanceParam = false;
                    // A numeric port goes after the host, and anything else is treated as an
                    // instance name. Host srv, port 1433 and catalog hd give srv:1433?database=hd,
                    // while port SQLEXPRESS gives srv?database=hd&instance=SQLEXPRESS.
                    try
                    {
                        Integer.parseInt( dbCi.getPort() );
                    }
                    catch( Exception e )
                    {
                        isInstanceParam = true;
                    }
                    port = isInstanceParam ? "" : ":" + dbCi.getPort();
                    myHost = myHost + port + "?database=" + dbCi.getCatalog();
                    myHost += isInstanceParam ? "&instance=" + dbCi.getPort() : "";
                }
                else if( DatabaseConfigInfo.DatabaseType.inetora.equals( dbCi.getDriver() ) )
                {
                    // Port 1521 with SID ORCL appends :1521:ORCL; an empty SID leaves only :1521.
                    port = ":" + dbCi.getPort();
                    if( dbCi.getSid().length() > 0 )
                    {
                        port = port + ":" + dbCi.getSid();
                    }
                    myHost += port;
                }
                else if( DatabaseConfigInfo.DatabaseType.mysql.equals( dbCi.getDriver() ) )
                {
                    // Host db, port 3306 and catalog hd give //db:3306/hd.
                    myHost =  "//" + myHost  + ":" + dbCi.getPort() + "/" + dbCi.getCatalog();
                }
                // Any other driver type gets just the trimmed host after the driver part.
                jdbcUrl += jdbcBackend + myHost;
            }
        }
        return jdbcUrl;
    }
}
