package com.inet.helpdesk.plugins.setupwizard.steps.initupdate;

import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.InstallationMode;
import com.inet.helpdesk.plugins.setupwizard.SetupModeDetector;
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
 * This step runs some init tasks. These tasks need to be performed only if the update is from version 8 and above.
 * It runs the init migration and migrates the original adhoc templates.<br>
 * This step will not be shown for new installation or for updates from versions below 8.
 */
public class InitUpdateStep extends SetupStep<EmptyStepConfig>
{
  /**
   * The step key
   */
  public static final StepKey KEY = new StepKey( "initupdate8" );

  @Override
  public StepKey stepKey()
  {
    return KEY;
  }

  public String getStepDisplayName()
  {
    return  HelpDeskSetupWizardPlugin.MSG.getMsg( "initupdate.displayName" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    // Pending only when the detector reports an update from version 8 or above. New installations
    // use InitNewInstallationStep instead.
    return SetupModeDetector.isMode( InstallationMode.UPDATE_FROM_VERSION_8_OR_ABOVE );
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
    new InitMigrationStep( ).runInitMigration(  );

    AdhocTemplateMigrator adhocTemplateMigrator = new AdhocTemplateMigrator( );
    // The indexer stays stopped for the whole template work and is restarted only after all of it
    // has returned.
    adhocTemplateMigrator.stopAdhocIndexer(ServerPluginManager.getInstance());
    adhocTemplateMigrator.moveOriginalAdhocTemplates( );
    adhocTemplateMigrator.addMissingDataviews();
    // Template directories are deleted only after the templates were moved and missing dataviews
    // added.
    adhocTemplateMigrator.deleteAdhocTemplateDirs( );
    adhocTemplateMigrator.restartAdhocIndexer(ServerPluginManager.getInstance());
  }

  public SetupStepPriority getPriority()
  {
    // Ordering value among the wizard steps; InitNewInstallationStep uses PRIORITY_9000.
    return StepPriorities.PRIORITY_9006;
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig configuration )
  {
    return () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "initupdate.executionMessage" );
  }

  @Override
  public EmptyStepConfig updateConfiguration( StepConfigurationStorage configurationStorage,
                                              StepsRepository allSteps, EmptyStepConfig currentConfiguration,
                                              StepKey changedStepKey )
  {
    // The step has no settings, so any change elsewhere yields a fresh empty configuration.
    return new EmptyStepConfig( );
  }

}
