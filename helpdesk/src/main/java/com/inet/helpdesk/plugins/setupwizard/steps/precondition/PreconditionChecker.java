/*
 * Collects setup preconditions into one SetupStepProblems without throwing. It adds an error when
 * the current configuration's scope is not writeable. Only when updating from a version below 8,
 * it also adds an error when the old install directory is not writable. An empty result means
 * every check passed, and callers decide what the errors mean.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.precondition;

import static com.inet.helpdesk.plugins.setupwizard.SetupModeDetector.isMode;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.InstallationMode;
import com.inet.helpdesk.plugins.setupwizard.steps.configmigration.MigrationPaths;
import com.inet.setupwizard.api.SetupStepProblems;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 *  check for preconditions for Helpdesk that it runs fine
 *
 */
public class PreconditionChecker {

  /**
   * Check the preconditions.
   *
   * @return a {@link SetupStepProblems} that can be empty
   */
  public SetupStepProblems checkPreconditions() {
    SetupStepProblems problems = new SetupStepProblems();
    ConfigurationManager cm = ConfigurationManager.getInstance();
    if (!ConfigurationManager.isWriteable(cm.getCurrent().getScope())) {
      // The message names the configuration as its scope name, a slash and the configuration name.
      String configScopeName = ConfigurationManager.getScopeName(cm.getCurrent().getScope()) + "/"
          + cm.getCurrent().getName();
      problems.addError(HelpDeskSetupWizardPlugin.MSG.getMsg("configNotWritableMsg", configScopeName));
    }
    // in the update case ensure that oldInstallDir is writable
    if (isMode(InstallationMode.UPDATE_FROM_VERSION_BELOW_8)) {
      // The old install directory is taken as the parent of the migration source directory.
      Path oldInstallDir = MigrationPaths.getMigrationSourceDir().getParent();
      if (!Files.isWritable(oldInstallDir)) {
        problems.addError(HelpDeskSetupWizardPlugin.MSG.getMsg("precondition.error.oldInstallDirMustBeWritable", oldInstallDir.toString()));
      }
    }
    return problems;
  }
}
