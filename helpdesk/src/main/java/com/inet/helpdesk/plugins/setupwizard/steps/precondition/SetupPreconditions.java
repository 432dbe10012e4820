/*
 * Collects blocking errors before setup: the current configuration must be writable, and an
 * installation being migrated must not be older than minimumVersion. Both checks add to one
 * SetupStepProblems result, which is returned even when empty.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.precondition;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupModeChecker;
import com.inet.helpdesk.plugins.setupwizard.migrators.configmigration.MigrationDirectories;
import com.inet.setupwizard.api.SetupStepProblems;
import com.inet.shared.utils.Version;

import java.nio.file.Files;

/**
 * Helper class to check preconditions of the setup.
 *
 */
public class SetupPreconditions
{

  public static final Version minimumVersion = new Version( "22.10" );

  /**
   * @return found problems
   */
  public SetupStepProblems checkPreconditions()
  {
    SetupStepProblems result = new SetupStepProblems();

    ConfigurationManager configurationManager = ConfigurationManager.getInstance();

    if ( !ConfigurationManager.isWriteable( configurationManager.getCurrent().getScope() ) )
    {
      // The path in the message is the scope name and the configuration name joined by a slash.
      String path = ConfigurationManager.getScopeName( configurationManager.getCurrent().getScope() ) + "/" + configurationManager.getCurrent().getName();
      result.addError( HelpDeskSetupWizardPlugin.MSG.getMsg( "configNotWritableMsg", path ) );
    }

    Version lastMigratedHelpdeskVersion = HelpDeskSetupModeChecker.getLastMigratedHelpdeskVersion();
    // A regular file named ServerProperties in the migration source directory marks an
    // installation older than version 8, which is rejected without any version comparison.
    boolean old7x = Files.isRegularFile( MigrationDirectories.getMigrationSourceDir().resolve( "ServerProperties" ) );
    // A null last migrated version skips the comparison, so then only the ServerProperties file
    // can raise this error.
    if (old7x || (lastMigratedHelpdeskVersion != null && minimumVersion.isHigherThan( lastMigratedHelpdeskVersion )) )
    {
      String version = old7x ? "<older than 8>" : lastMigratedHelpdeskVersion.toString();
      result.addError( HelpDeskSetupWizardPlugin.MSG.getMsg( "updateNotSupported", minimumVersion.toString(), version ));
    }
    return result;
  }
}
