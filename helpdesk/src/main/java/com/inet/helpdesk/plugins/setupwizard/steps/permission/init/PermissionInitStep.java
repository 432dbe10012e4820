/*
 * Sets up system permissions during setup with no extra permissions passed to the base step, and
 * selects activation by default. The step is pending while no login password is set. When executed
 * without a master password, it generates one before delegating to the base step. The base step's
 * master-password login and its missing-password check are both turned into no-ops.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.permission.init;

import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.permissions.Permission;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepProblems;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.permissions.init.SPIStepConfig;
import com.inet.setupwizard.basicsteps.permissions.init.SystemPermissionInitStep;

import java.util.Map;
import java.util.UUID;

/**
 * Activates the system permissions by default.
 */
public class PermissionInitStep extends SystemPermissionInitStep {

  /**
   * Creates a new instance of {@code PermissionInitStep}.
   */
  public PermissionInitStep() {
    super(new Permission[0]);
  }

  @Override
  public boolean hasPendingTasks() {
    return !getLoginData().isPasswordSet();
  }

  @Override
  public SPIStepConfig updateConfiguration(StepConfigurationStorage storage, StepsRepository stepsRepository, SPIStepConfig previousStepConfig,
                                           StepKey changedStep) {
    // Only a first configuration gets activation switched on; an existing config is returned
    // unchanged, so a choice made earlier survives later updates.
    if(previousStepConfig == null) {
      previousStepConfig = new SPIStepConfig();
      previousStepConfig.setActivateSystemPermissions(true);
    }
    return previousStepConfig;
  }

  @Override
  public String getStepDisplayName() {
    return HelpDeskSetupWizardPlugin.MSG.getMsg("systempermissionsinit.displayname");
  }

  @Override
  protected void addMasterPasswordLogin() {
    // intentionally does nothing
  }

  @Override
  protected void findProblemWhenNoPasswordGiven(SetupStepProblems problems) {
    // a missing password is not a problem here
  }

  @Override
  public void execute(SPIStepConfig stepConfig, Map metaData) throws StepExecutionException {
    if (stepConfig.getMasterPassword() == null || stepConfig.getMasterPassword().isEmpty()) {
      // A random UUID string starts with eight hex digits and a hyphen, so the first 12 characters
      // give 11 hex digits and one hyphen, e.g. 1b4e28ba-2fa1.
      stepConfig.setMasterPassword(UUID.randomUUID().toString().substring(0, 12));
      SetupLogger.LOGGER.info("[SystemPermisionInit] Generate a Masterpassword");
    }
    super.execute(stepConfig, metaData);
  }
}
