/*
 * Setup step that, on an update, grants action -35 to every user and group holding the free
 * linking permission. The constructor registers that permission in a static field only while the
 * step still has work to do. execute waits on the user manager and then hands the granting to
 * DefaultAllowedActionsSetup. Pending work depends on the mode stored by HelpDeskSetupModeChecker,
 * so checkMode must have run before this class is constructed; otherwise hasPendingTasks reports
 * false.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.actions;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupMode;
import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupModeChecker;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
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

import java.net.URL;
import java.util.HashSet;
import java.util.Map;

/**
 * Adds the "Allow free linking" in the allowedActions field for all users and groups that have the 
 * "freeLinking" permission.
 */
public class FreeLinkingActionMigration extends SetupStep<EmptyStepConfig>
{
  private final static StepKey freeLinkingKey = new StepKey( "freeLinkingActionMigration" );
  
  /**
   * Static field, assigned only by the constructor when all its conditions hold; otherwise it
   * keeps its previous value.
   */
  public static Permission freeLinkingPermission;

  /**
   * Create freeLinking permission if this migration has still to be executed.
   */
  public FreeLinkingActionMigration()
  {
    // setupExecutedSteps is parsed as a JSON collection of step keys. An absent or empty value
    // means no step counts as executed.
    String executedStepConfig = ConfigurationManager.getInstance().getCurrent()
                                                    .get( "setupExecutedSteps" );

    boolean hasBeenExecuted = false;
    if( executedStepConfig != null && !executedStepConfig.isEmpty() )
    {
      HashSet<?> executedSteps = new Json().fromJson( executedStepConfig, HashSet.class );
      // Matching uses the string form of this step's key.
      hasBeenExecuted = executedSteps.contains( stepKey().toString() );
    }

    Version versionOfTheLastCheck = HelpDeskSetupModeChecker.getLastMigratedHelpdeskVersion();
    // All four conditions must hold: update mode, a recorded previous version, 22.10 being higher
    // than that version, and no record of this step. A fresh installation has no recorded version,
    // so the permission is never registered there.
    if( hasPendingTasks() && versionOfTheLastCheck != null
        && getMigrationVersion().isHigherThan( versionOfTheLastCheck ) && !hasBeenExecuted )
    {
      freeLinkingPermission = SystemPermissionManager.add( "freeLinking", false, getClass() );
    }
  }

  @Override
  public StepKey stepKey()
  {
    return freeLinkingKey;
  }

  @Override
  public String getStepDisplayName()
  {
    return HelpDeskSetupWizardPlugin.MSG.getMsg( "migration.freelinking.displayname" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    return HelpDeskSetupModeChecker.isModeOfTheLastCheck( HelpDeskSetupMode.UPDATE_FROM_VERSION_8_OR_ABOVE );
  }
  
  @Override
  public SetupStep.ExecutionRestriction getExecutionRestriction()
  {
    // Declared ONLY_ONCE. Independently, the constructor skips registering the permission once the
    // step key appears among the executed steps.
    return SetupStep.ExecutionRestriction.ONLY_ONCE;
  }

  @Override
  public Version getMigrationVersion()
  {
    return new Version( "22.10" );
  }

  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
  {
    // Waits on the user manager before granting, since granting reads and writes user and group
    // data and queries the user search engine.
    UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );
    
    DefaultAllowedActionsSetup.allowFreeLinkingAction();
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return SetupStepPriorities.priority5821;
  }

  
  @Override
  public final URL resourceURL( String resName )
  {
    // Returns null, so the step offers no resources of its own.
    return null;
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig configuration )
  {
    return ()->HelpDeskSetupWizardPlugin.MSG.getMsg( "migration.freelinking.displayname" );
  }

  @Override
  public boolean doesRequireToRestartServerAfterExecution( EmptyStepConfig configuration )
  {
    // Returns true for any configuration, so running this step always asks for a server restart.
    return true;
  }

  @Override
  public final EmptyStepConfig updateConfiguration( StepConfigurationStorage storage, StepsRepository repository, EmptyStepConfig configuration, StepKey key )
  {
    // Ignores the stored configuration and returns a new empty config, because the step has no
    // settings.
    return new EmptyStepConfig();
  }
}
