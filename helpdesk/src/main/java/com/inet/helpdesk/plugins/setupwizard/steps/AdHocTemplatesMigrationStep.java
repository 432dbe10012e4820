/*
 * A setup-wizard step that decides whether the ad hoc template migration is due and then drives
 * AdHocTemplateMigrator. hasPendingTasks reports work only when the drive plugin is loaded,
 * comparing the last migrated Drive version with 25.4. If no version is recorded, it checks for
 * the old tbl_adhoc_userstore table instead. execute deletes the drive and local templates, waits
 * on the user manager, and then copies the table rows into the users' home folders. Its priority
 * 9008 places it next to Update244Step at 9007.
 */
package com.inet.helpdesk.plugins.setupwizard.steps;

import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.steps.database.HdDatabaseCheck;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.shared.utils.Version;

import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A {@link AutoSetupStep} to migrate AdHoc templates from an old version to the new version.
 */
public class AdHocTemplatesMigrationStep extends AutoSetupStep
{
  /**
   * The {@link StepKey} of this step.
   */
  public static final StepKey adhocTemplatesKey = new StepKey( "adhoctemplatesmigration" );

  /**
   * The threshold for the migration: a Drive migration recorded below this version leaves the step
   * pending.
   */
  private static final Version adhocMigrationVersion = new Version( "25.4" );

  private final DatabaseConnectionFactory databaseConnectionFactory;

  /**
   * Constructor for this migration step.
   *
   * @param factory the factory for the connections to the help desk database
   */
  public AdHocTemplatesMigrationStep( @Nonnull DatabaseConnectionFactory factory )
  {
    // A null factory is rejected when the step is built, not later in hasPendingTasks.
    this.databaseConnectionFactory = Objects.requireNonNull( factory );
  }

  @Override
  public StepKey stepKey()
  {
    return adhocTemplatesKey;
  }

  @Override
  public String getStepDisplayName()
  {
    return HelpDeskSetupWizardPlugin.MSG.getMsg( "migration.adhoc.displayname" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    // Without the drive plugin, the migrator's drive work could not run, so the step never counts
    // as pending.
    if( !ServerPluginManager.getInstance().isPluginLoaded( "drive" ) )
    {
      return false;
    }

    Version migratedVersion = getLastMigratedVersionOf( "drive" );
    if( migratedVersion != null )
    {
      // For example, a recorded Drive version 25.2 is lower than 25.4, so the step is pending.
      return adhocMigrationVersion.isHigherThan( migratedVersion );
    }
    else
    {
      try
      {
        // no migrated Drive version known: pending if the old adhoc table exists
        return HdDatabaseCheck.tableExists( databaseConnectionFactory, "tbl_adhoc_userstore" );
      }
      catch( ClassNotFoundException | SQLException e )
      {
        // Database or driver errors are treated as nothing to migrate, so the step is skipped and
        // not failed.
        return false;
      }
    }
  }

  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> allExecutedSteps ) throws StepExecutionException
  {
    SetupLogger.LOGGER.info( "[Adhoc] Migrate AdHoc templates, last migrated Drive version: " + getLastMigratedVersionOf( "drive" ) );
    AdHocTemplateMigrator templatesMigrator = new AdHocTemplateMigrator();
    templatesMigrator.deleteDriveTemplates();
    templatesMigrator.deleteLocalTemplates();
    // The copy, which opens a scope per user GUID, runs only after this wait returns. The deletes
    // before it do not depend on the wait.
    UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );
    // The deletes run first, so the drive and local templates are emptied before the table rows
    // are written.
    templatesMigrator.copyTemplatesToDrive();
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return SetupStepPriorities.priority9008;
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig config )
  {
    return () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "migration.adhoc.executionMessage" );
  }
}
