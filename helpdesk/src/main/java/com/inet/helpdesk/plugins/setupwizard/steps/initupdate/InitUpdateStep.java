/*
 * Setup step that runs once per setup when the last setup-mode check detected an update from
 * version 8 or later, and migrates data left by earlier help desk versions. Its execute method
 * runs a fixed sequence: file migration, then configuration resets and index rebuilds gated on the
 * last migrated version, then the reminder status transfer, a wait on the user manager, and
 * finally the default actions check. The step has no options and asks for no server restart.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.initupdate;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupMode;
import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupModeChecker;
import com.inet.helpdesk.plugins.setupwizard.api.ReIndexTicketsListener;
import com.inet.helpdesk.plugins.setupwizard.steps.InitFilesMigration;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.helpdesk.plugins.setupwizard.steps.initnewinstallation.InitNewInstallationStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.Map;

/**
 * This step is used to handle migration of help desk plug-in specific data created in version 8.0 and above.
 */
public class InitUpdateStep extends SetupStep<EmptyStepConfig>
{

  public static final StepKey STEP_KEY = new StepKey( "initupdate8" );

  @Override
  public StepKey stepKey()
  {
    return STEP_KEY;
  }

  @Override
  public String getStepDisplayName()
  {
    return HelpDeskSetupWizardPlugin.MSG.getMsg( "initupdate.displayName" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    // True only when the last setup-mode check ended in UPDATE_FROM_VERSION_8_OR_ABOVE; any other
    // mode leaves the step with no pending tasks.
    return HelpDeskSetupModeChecker.isModeOfTheLastCheck( HelpDeskSetupMode.UPDATE_FROM_VERSION_8_OR_ABOVE );
  }

  @Override
  public ExecutionRestriction getExecutionRestriction()
  {
    return ExecutionRestriction.ONCE_PER_SETUP;
  }

  @Override
  public boolean doesRequireToRestartServerAfterExecution( EmptyStepConfig config )
  {
    return false;
  }

  @Override
  @SuppressWarnings("squid:S3776")
  public void execute( EmptyStepConfig updatedConfig, Map<String, String> context )
    throws StepExecutionException
  {
    new InitFilesMigration().migrate();
    // Each block below runs only when its threshold version isHigherThan the last migrated
    // version, so older installations get every step past their version; for example, one last
    // migrated at 22.3 passes all five checks.
    if ( new Version( "22.4" ).isHigherThan( HelpDeskSetupModeChecker.getLastMigratedHelpdeskVersion() ) )
    {
      ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.AUTOMAIL_SEND_TO_ORIGINATOR, "false" );
    }
    if ( new Version( "22.4.223" ).isHigherThan( HelpDeskSetupModeChecker.getLastMigratedHelpdeskVersion() ) )
    {
      ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.MAIL_SUPRESS_ACTIONS_OF_AUTOMATIC_RESPONSES,
                                                           "false" );
    }
    if ( new Version( "25.4" ).isHigherThan( HelpDeskSetupModeChecker.getLastMigratedHelpdeskVersion() ) )
    {
      ReIndexTicketsListener.triggerReIndexOfTicketsAfterSetup();
    }

    if ( new Version( "25.10" ).isHigherThan( HelpDeskSetupModeChecker.getLastMigratedHelpdeskVersion() ) )
    {
      ReIndexTicketsListener.triggerReIndexOfTicketsAfterSetup();
    }

    if ( new Version( "26.10" ).isHigherThan( HelpDeskSetupModeChecker.getLastMigratedHelpdeskVersion() ) )
    {
      UserGroupManager.getInstance().getSearchEngine().reIndexAsync();
    }

    // Runs on every update regardless of version; it changes nothing unless a reminderStatus value
    // is still stored.
    ReminderStatusMigrator.applyReminderStatus();

    // Called with this step's progress listener before the default actions are ensured, so that
    // call runs only after this one returns.
    UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );

    InitNewInstallationStep.ensureDefaultActions();
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return SetupStepPriorities.priority9006;
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig updatedConfig )
  {
    return () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "initupdate.executionMessage" );
  }

  @Override
  public EmptyStepConfig updateConfiguration( StepConfigurationStorage stepConfigurationStorage,
                                              StepsRepository stepsRepository, EmptyStepConfig previousConfig,
                                              StepKey optionsPassedByStepKey )
  {
    // The step has no options, so a fresh empty configuration is returned whatever was stored
    // before.
    return new EmptyStepConfig();
  }
}
