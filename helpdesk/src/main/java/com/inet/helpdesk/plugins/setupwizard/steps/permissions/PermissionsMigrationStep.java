/*
 * Sets up dispatcher group permissions once per setup, and only when the last setup mode check
 * reported a new installation. The wizard asks hasPendingTasks whether the step has work. execute
 * then waits on the user manager before touching any group, applies the permissions through
 * DispatcherGroupPermissions, and wraps a SQLException in a StepExecutionException. The step has
 * no configuration of its own, and the server must restart after it runs.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.permissions;

import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupMode;
import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupModeChecker;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.helpdesk.plugins.setupwizard.steps.initnewinstallation.DispatcherGroupPermissions;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.sql.SQLException;
import java.util.Map;

public class PermissionsMigrationStep extends SetupStep<EmptyStepConfig>
{

  public static final StepKey migrationStepKey = new StepKey( "permissionsMigration" );

  @Override
  public StepKey stepKey()
  {
    return migrationStepKey;
  }

  @Override
  public String getStepDisplayName()
  {
    return HelpDeskSetupWizardPlugin.MSG.getMsg("permissionsMigration.displayName");
  }

  @Override
  public boolean hasPendingTasks()
  {
    // Only a new installation gives this step work; any other mode from the last check leaves it
    // idle.
    return HelpDeskSetupModeChecker.isModeOfTheLastCheck( HelpDeskSetupMode.NEW_INSTALLATION );
  }

  @Override
  public ExecutionRestriction getExecutionRestriction()
  {
    return ExecutionRestriction.ONCE_PER_SETUP;
  }

  @Override
  public boolean doesRequireToRestartServerAfterExecution( EmptyStepConfig stepConfig )
  {
    return true;
  }

  @Override
  public void execute( EmptyStepConfig emptyStepConfig, Map<String, String> oldValues ) throws StepExecutionException
  {
    try
    {
      // Waits through UserManagerWait before any group is read or changed, passing the progress
      // listener so the wait can be reported.
      UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );
      UserGroupManager userGroupManager = UserGroupManager.getInstance();
      DispatcherGroupPermissions dispatcherGroupPermissions = new DispatcherGroupPermissions();
      dispatcherGroupPermissions.applyDispatcherPermissions( userGroupManager );
    }
    catch ( SQLException e )
    {
      throw new StepExecutionException( e );
    }
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return SetupStepPriorities.priority46;
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
  {
    return () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "permissionsMigration.newInstall.executionMessage" );
  }

  @Override
  public EmptyStepConfig updateConfiguration( StepConfigurationStorage configStorage, StepsRepository stepsRepository, EmptyStepConfig currentStepConfig, StepKey stepKey )
  {
    // Nothing is stored for this step, so a fresh empty config is returned whatever the current
    // one holds.
    return new EmptyStepConfig();
  }

}
