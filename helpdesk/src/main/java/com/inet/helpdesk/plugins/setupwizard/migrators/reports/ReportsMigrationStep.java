/*
 * Setup-wizard step that copies the bundled report structure on a new installation or updates
 * existing reports on an update, chosen by the mode from HelpDeskSetupModeChecker's last check.
 * Both hasPendingTasks and execute require the "drive" plugin to be loaded; without it the step
 * reports no work or ends with a warning. Display name and execution message follow the same mode.
 * The step has no configurable options, runs once per setup and declares neither a restart nor an
 * irreversible change.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.reports;

import static com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin.MSG;
import static com.inet.setupwizard.api.SetupLogger.LOGGER;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupMode;
import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupModeChecker;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfiguration;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

/**
 * This is a step that provides migration support for reports - e.g. copying the original reports on a new
 * installation or updating the existing reports.
 */
public class ReportsMigrationStep extends SetupStep<EmptyStepConfig> {

  /**
   * Shared key under which the wizard identifies this step.
   */
  public static final StepKey reportsStepKey = new StepKey("reportsMigration");

  public ReportsMigrationStep() {
  }

  @Override
  public StepKey stepKey() {
    return reportsStepKey;
  }

  @Override
  public String getStepDisplayName() {
    // Every mode other than a new installation, including NOTHING, shows the update name.
    switch (HelpDeskSetupModeChecker.modeOfTheLastCheck()) {
      case NEW_INSTALLATION:
        return MSG.getMsg("reports.displayName.init");
      case UPDATE_FROM_VERSION_8_OR_ABOVE:
      default:
        return MSG.getMsg("reports.displayName.update8");
    }
  }

  @Override
  public boolean hasPendingTasks() {
    if (!ServerPluginManager.getInstance().isPluginLoaded("drive")) {
      LOGGER.info("[Report Migration] No drive plugin is active - skipping the report migration");
      return false;
    }

    // Without a detected installation or update there is nothing to migrate.
    return HelpDeskSetupModeChecker.modeOfTheLastCheck() != HelpDeskSetupMode.NOTHING;
  }

  public boolean requiresRestart(EmptyStepConfig option) {
    return false;
  }

  public boolean isIrreversible(EmptyStepConfig option) {
    return false;
  }

  @Override
  public void execute(EmptyStepConfig option, Map<String, String> map) throws StepExecutionException {
    // Checked again at execution, so a missing plugin ends with a warning shown to the user
    // instead of running the migrator.
    if (!ServerPluginManager.getInstance().isPluginLoaded("drive")) {
      LOGGER.warn("[Report Migration Execution] No drive plugin is active - skipping the report migration");
      StepExecutionWarnings.get().warn(() -> MSG.getMsg("reports.warn.noRepo"));
      return;
    }

    try {
      ReportMigrator m = createMigrator();

      switch (HelpDeskSetupModeChecker.modeOfTheLastCheck()) {
        case NEW_INSTALLATION:
          m.copyReportStructure();
          break;
        case UPDATE_FROM_VERSION_8_OR_ABOVE:
          // The update is given the last migrated version so the migrator can tell which changes
          // still apply.
          m.updateReports(HelpDeskSetupModeChecker.getLastMigratedHelpdeskVersion());
          break;
        case NOTHING:
        default:
          break;
      }

    } catch (IOException e) {
      // I/O failures from creating the migrator or from the copy or update are reported to the
      // wizard as a step failure.
      throw new StepExecutionException(e);
    }
  }

  @Override
  public SetupStep.ExecutionRestriction getExecutionRestriction() {
    return SetupStep.ExecutionRestriction.ONCE_PER_SETUP;
  }

  protected ReportMigrator createMigrator() throws IOException {
    // Class.getResource returns null when the bundled folder is absent from the classpath.
    URL baseFolder = HDLogger.class.getResource("/com/inet/helpdesk/resources/original_reports");
    return new ReportMigrator(new ReportMigrator2(), baseFolder);
  }

  @Override
  public SetupStepPriority getPriority() {
    return SetupStepPriorities.priority2700;
  }

  public InfoMessageGetter buildExecutionMessage(EmptyStepConfig option) {
    switch (HelpDeskSetupModeChecker.modeOfTheLastCheck()) {
      case NEW_INSTALLATION:
        return () -> MSG.getMsg("reports.executionMessage.init");
      case UPDATE_FROM_VERSION_8_OR_ABOVE:
        return () -> MSG.getMsg("reports.executionMessage.update8");
      case NOTHING:
      default:
        // No message for NOTHING, matching the case where execute does nothing.
        return null;
    }
  }

  public EmptyStepConfig createConfig(StepConfigurationStorage storage, StepsRepository stepsRepository,
                                      EmptyStepConfig defaultConfig, StepKey selectedStep) {
    // The step has no options, so all arguments are ignored and an empty configuration is
    // returned.
    return new EmptyStepConfig();
  }

  @Override
  public EmptyStepConfig updateConfiguration(StepConfigurationStorage storage, StepsRepository stepsRepository,
                                               EmptyStepConfig stepConfig, StepKey selectedStep) {
    // Configuration is rebuilt each time rather than updated from the previous one.
    return createConfig(storage, stepsRepository, stepConfig, selectedStep);
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig option) {
    return buildExecutionMessage(option);
  }

  @Override
  public boolean willPerformIrreversibleMigration(EmptyStepConfig option) {
    return isIrreversible(option);
  }

  @Override
  public boolean doesRequireToRestartServerAfterExecution(EmptyStepConfig option) {
    return requiresRestart(option);
  }

}
