/*
 * A setup wizard step that deletes leftover directories while the detected installation mode is
 * anything but NOTHING. The targets are two client folders, resolved against the working
 * directory, and the SQL Express installer path held in DatabaseSetupStep. Each deletion is best
 * effort: a missing path is skipped, and an IOException or an incomplete delete is logged as a
 * warning, so the remaining directories are still processed. The step has no settings, never asks
 * for a server restart and is limited to one run per setup.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.cleanup;

import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.InstallationMode;
import com.inet.helpdesk.plugins.setupwizard.SetupModeDetector;
import com.inet.helpdesk.plugins.setupwizard.steps.StepPriorities;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseSetupStep;
import com.inet.lib.util.IOFunctions;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class CleanupStep extends SetupStep<EmptyStepConfig>
{
  public static final StepKey KEY = new StepKey("cleanup");

  @Override
  public StepKey stepKey() {
    return KEY;
  }

  /**
   * The name of this step used to identify it for the user
   * @return The name of this step
   */
  public String getStepDisplayName() {
    return HelpDeskSetupWizardPlugin.MSG.getMsg("cleanup.displayName");
  }

  @Override
  public boolean hasPendingTasks() {
    // With mode NOTHING the step reports no pending work, so the directories stay untouched.
    return SetupModeDetector
            .getMode() != InstallationMode.NOTHING;
  }

  @Override
  public boolean doesRequireToRestartServerAfterExecution( EmptyStepConfig stepConfig ) {
    return false;
  }

  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData) throws StepExecutionException {
    // These relative paths resolve against the process working directory, so which folders are
    // deleted depends on where the server was started.
    cleanDirectory(Paths.get("../Client/classes"));
    cleanDirectory(Paths.get("../Client/hilfe"));
    // Whatever path the static field of DatabaseSetupStep holds at the moment execute runs is the
    // one that gets deleted.
    cleanDirectory(DatabaseSetupStep.sqlExpressInstaller);
  }

  private void cleanDirectory(Path path) {
    // A path that does not exist is a silent no-op and produces no log entry.
    if(!Files.exists(path)) {
      return;
    }

    try {
      IOFunctions.deleteDir(path);

      // deleteDir can return without removing everything, for example when files are locked, so
      // existence is checked again to choose between the warning and the success message.
      if(Files.exists(path)) {
        //If the directory was not deleted, because it might be locked or something else
        SetupLogger.LOGGER.warn(String.format("[CleanUp] Cannot delete %s", path.toString()));
      } else {
        SetupLogger.LOGGER.info("[CleanUp] Deleted " + path.toString());
      }
    }
    catch ( IOException e ) {
      // The exception is logged, not rethrown, so one failing directory does not stop the
      // remaining deletions in execute.
      SetupLogger.LOGGER.warn(e);
      SetupLogger.LOGGER.warn(String.format("[CleanUp] Cannot delete %s", path.toString()));
    }
  }

  public SetupStepPriority getPriority() {
    return StepPriorities.PRIORITY_25000;
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig ) {
    return () -> HelpDeskSetupWizardPlugin.MSG.getMsg("cleanup.executionMessage");
  }

  @Override
  public EmptyStepConfig updateConfiguration( StepConfigurationStorage storage, StepsRepository allStepsRepo, EmptyStepConfig currentConfig, StepKey changedStepKey) {
    // The step has no settings, so every update returns a fresh empty config whatever step
    // changed.
    return new EmptyStepConfig();
  }

  public ExecutionRestriction getExecutionRestriction() {
    return ExecutionRestriction.ONCE_PER_SETUP;
  }
}
