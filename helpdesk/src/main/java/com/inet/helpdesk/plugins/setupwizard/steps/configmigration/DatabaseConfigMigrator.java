/*
 * Fixes the HDS database entry in the JSON list stored under DB_CONFIGS for installations migrated
 * from before 8.2, and records completion with a dummy entry named DbSettingsConfigMigrator. If
 * last migrated version is 8.2 or later, a present marker is removed and nothing else changes. If
 * only the marker exists, nothing changes. If neither holds, the HDS driver is corrected and the
 * marker is added. An empty value or a missing HDS entry writes nothing.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.configmigration;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.plugins.setupwizard.SetupModeDetector;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.shared.utils.Version;

/**
 * Migrates the database connections configuration.
 */
public class DatabaseConfigMigrator implements ConfigurationMigrator
{
  @Override
  public void migrate( Configuration configuration )
  {
    String value = configuration.get( HDConfigKeys.DB_CONFIGS );
    if( !StringFunctions.isEmpty( value ) )
    {
      DatabaseConfigInfoList databaseConfigInfoList = new Json().fromJson( value, DatabaseConfigInfoList.class );
      boolean migrationAlreadyDone = databaseConfigInfoList.get( "DbSettingsConfigMigrator" ) != null;
      Version lastMigratedVersion = SetupModeDetector.lastMigratedVersion.get();
      // True only when the version is known and is at least 8.2: 8.3 or 8.2 give true, while 8.1
      // or an unknown version give false.
      boolean databasePreviously81 = lastMigratedVersion != null && !new Version( "8.2" ).isHigherThan( lastMigratedVersion );

      if( migrationAlreadyDone && databasePreviously81 )
      {
        // migration was already done, just remove dummy entry
        databaseConfigInfoList.remove( databaseConfigInfoList.get( "DbSettingsConfigMigrator" ) );
        configuration.put( HDConfigKeys.DB_CONFIGS.getKey(), new Json().toJson( databaseConfigInfoList ) );
      }

      if( databasePreviously81 || migrationAlreadyDone )
      {
        // nothing to do for version 8.2 or later, or if the migration was already done before
        return;
      }

      DatabaseConfigInfo hdsEntry = databaseConfigInfoList.get( "HDS" );
      if( hdsEntry != null )
      {
        if( hdsEntry.getDriver() == DatabaseConfigInfo.DatabaseType.other )
        {
          String url = hdsEntry.getUrl();
          if( url != null )
          {
            if( url.contains( ":inetora:" ) )
            {
              hdsEntry.setDriver( DatabaseConfigInfo.DatabaseType.inetora );
            }
            else if( url.contains( ":mysql:" ) )
            {
              hdsEntry.setDriver( DatabaseConfigInfo.DatabaseType.mysql );
            }
            else
            {
              hdsEntry.setDriver( DatabaseConfigInfo.DatabaseType.inetdae7 );
            }
          }
          else
          {
            hdsEntry.setDriver( DatabaseConfigInfo.DatabaseType.inetdae7 );
          }
        }
        else
        {
          // Entries with a specific driver drop their custom URL instead.
          hdsEntry.setCustomUrl( null );
        }

        // add dummy entry to track that the migration was done
        DatabaseConfigInfo migrationTrackingEntry = new DatabaseConfigInfo();
        migrationTrackingEntry.setDbName( "DbSettingsConfigMigrator" );
        databaseConfigInfoList.add( migrationTrackingEntry );

        configuration.put( HDConfigKeys.DB_CONFIGS.getKey(), new Json().toJson( databaseConfigInfoList ) );
      }
    }
  }

}
