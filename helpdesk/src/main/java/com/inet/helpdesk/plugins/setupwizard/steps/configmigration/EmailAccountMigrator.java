/*
 * For installations whose last migrated version is unknown or below 8.2, sets preventPlainAuth on
 * every mail account in the MAIL_ACCOUNTS JSON and writes the list back; from 8.2 on, nothing
 * changes.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.configmigration;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.plugins.setupwizard.SetupModeDetector;
import com.inet.lib.json.Json;
import com.inet.shared.utils.Version;

public class EmailAccountMigrator implements ConfigurationMigrator
{
  @Override
  public void migrate( Configuration configuration )
  {
    Version lastMigratedVersion = SetupModeDetector.lastMigratedVersion.get();
    // For example, 8.1 makes 8.2 higher and the fix is applied, while 8.2 or 8.3 skip it.
    if( lastMigratedVersion == null || new Version( "8.2" ).isHigherThan( lastMigratedVersion ) )
    {
      // this fix only applies to versions before 8.2
      String accounts = configuration.get( HDConfigKeys.MAIL_ACCOUNTS );
      EmailAccountList emailAccountList = new Json().fromJson( accounts, EmailAccountList.class );
      // A null parse result writes nothing back.
      if( emailAccountList != null )
      {
        emailAccountList.forEach( account -> {
          account.setPreventPlainAuth( true );
        } );
        configuration.put( HDConfigKeys.MAIL_ACCOUNTS.getKey(), new Json().toJson( emailAccountList ) );
      }
    }
  }
}
