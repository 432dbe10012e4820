package com.inet.helpdesk.plugins.setupwizard.steps.initnewinstallation;

import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.InstallationMode;
import com.inet.helpdesk.plugins.setupwizard.SetupModeDetector;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.steps.AdhocLocationStep;
import com.inet.helpdesk.plugins.setupwizard.steps.AdhocTemplateMigrator;
import com.inet.helpdesk.plugins.setupwizard.steps.InitMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.steps.StepPriorities;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;

import java.util.Map;

/**
 * This step performs the required tasks to finish the new installation.
 * Such as storing the adhoc data location, setting the default copyright, running an init
 * migration and moving the original adhoc files.
 */
public class InitNewInstallationStep extends SetupStep<EmptyStepConfig>
{
  /**
   * The step key
   */
  public static final StepKey KEY = new StepKey( "initnewinstallation" );

  /**
   * Only handed on to DefaultCopyrightSetter; this step opens no connection itself.
   */
  private DatabaseConnectionFactory connectionFactory;

  /**
   * @param connectionFactory the factory to create a database connection
   */
  public InitNewInstallationStep( DatabaseConnectionFactory connectionFactory )
  {
    this.connectionFactory = connectionFactory;
  }

  @Override
  public StepKey stepKey()
  {
    return KEY;
  }

  public String getStepDisplayName()
  {
    return HelpDeskSetupWizardPlugin.MSG.getMsg( "initnewinstallation.displayName" );
  }

  /**
   * Run this step when installation type is new installation.
   */
  @Override
  public boolean hasPendingTasks()
  {
    // Pending only in NEW_INSTALLATION mode; updates from version 8 or above are handled by
    // InitUpdateStep.
    return SetupModeDetector.isMode( InstallationMode.NEW_INSTALLATION );
  }

  public ExecutionRestriction getExecutionRestriction()
  {
    // Runs at most once per setup run.
    return ExecutionRestriction.ONCE_PER_SETUP;
  }

  /**
   * @return false, because this step does not require a server restart.
   */
  @Override
  public boolean doesRequireToRestartServerAfterExecution( EmptyStepConfig configuration )
  {
    return false;
  }

  @Override
  public void execute( EmptyStepConfig configuration, Map<String, String> allStepsMetaData )
      throws StepExecutionException
  {
    // The calls run in a fixed order, and an exception from any of them ends execute, so the later
    // calls do not run.
    new AdhocLocationStep().storeAdhocDataLocation();

    // the copyright is set before the init migration runs
    new DefaultCopyrightSetter( connectionFactory ).setDefaultCopyright();
    new InitMigrationStep( ).runInitMigration( );

    AdhocTemplateMigrator adhocTemplateMigrator = new AdhocTemplateMigrator( );
    // The adhoc indexer is stopped around the file move and restarted only after the move has
    // returned.
    adhocTemplateMigrator.stopAdhocIndexer(ServerPluginManager.getInstance());
    adhocTemplateMigrator.moveOriginalAdhocFiles( );
    adhocTemplateMigrator.restartAdhocIndexer(ServerPluginManager.getInstance());
  }

  public SetupStepPriority getPriority()
  {
    // Ordering value among the wizard steps; InitUpdateStep uses PRIORITY_9006.
    return StepPriorities.PRIORITY_9000;
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig configuration )
  {
    return () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "initnewinstallation.executionMessage" );
  }

  @Override
  public EmptyStepConfig updateConfiguration( StepConfigurationStorage configurationStorage,
                                              StepsRepository allSteps, EmptyStepConfig currentConfiguration,
                                              StepKey changedStepKey )
  {
    // The step has no settings, so a change in any other step yields a fresh empty configuration.
    return new EmptyStepConfig( );
  }

}
