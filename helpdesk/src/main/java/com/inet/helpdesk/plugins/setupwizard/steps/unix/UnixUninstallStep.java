/*
 * Removes an old pre-8 Helpdesk installation on Unix once its settings have been migrated. It runs
 * only during an update from below version 8 with pending migration data. If earlier steps
 * reported errors or warnings, execute only renames the server properties file and leaves the old
 * installation in place. Otherwise it cleans up the legacy files and runs the old product's
 * uninstaller jar. Failures are reported through StepExecutionWarnings instead of being thrown,
 * and the step always asks for a server restart afterwards.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.unix;

import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.InstallationMode;
import com.inet.helpdesk.plugins.setupwizard.SetupModeDetector;
import com.inet.helpdesk.plugins.setupwizard.steps.configmigration.MigrationPaths;
import com.inet.helpdesk.plugins.setupwizard.steps.configmigration.ServerPropertiesMigration;
import com.inet.helpdesk.plugins.setupwizard.steps.StepPriorities;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.CommandExecutor;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

/**
 * Uninstalls the old Helpdesk on Unix when updating from a version below 8
 */
public class UnixUninstallStep extends SetupStep<EmptyStepConfig> {

    /**
     * Key of {@link UnixUninstallStep}
     */
    public static final StepKey KEY = new StepKey("unix_uninstall");

    /**
     * Runs the external uninstaller command and returns its output, which is then logged.
     */
    private CommandExecutor commandExecutor;

    /**
     * Handles the old server properties: they are renamed when the uninstall is skipped and
     * cleaned up before it runs.
     */
    private ServerPropertiesMigration configMigrator;

    /**
     * @param commandExecutor the command executor that is used to execute the uninstall command
     * @param configMigrator migrator of the old server properties
     */
    public UnixUninstallStep(CommandExecutor commandExecutor, ServerPropertiesMigration configMigrator) {

        this.commandExecutor = commandExecutor;
        this.configMigrator = configMigrator;
    }

    @Override
    public StepKey stepKey() {

        return KEY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStepDisplayName() {

        return HelpDeskSetupWizardPlugin.MSG.getMsg("unixUninstall.displayname");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPendingTasks() {

        // Both conditions must hold; an update from 8 or above, or a new installation, never
        // uninstalls anything here.
        return SetupModeDetector.isMode(InstallationMode.UPDATE_FROM_VERSION_BELOW_8) && MigrationPaths.needsMigration();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExecutionRestriction getExecutionRestriction() {

        return ExecutionRestriction.ONCE_PER_SETUP;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean doesRequireToRestartServerAfterExecution(EmptyStepConfig executionConfiguration) {

        // A restart is requested whatever the configuration, because the step moves files and may
        // remove the old installation.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute(EmptyStepConfig executionConfiguration, Map<String, String> metaData) throws StepExecutionException {

        // This is resolved before the branch because the skip warning and the uninstaller path
        // both derive from it.
        Path installDir = MigrationPaths.getMigrationSourceDir().toAbsolutePath();

        // skip uninstall if errors/warnings are present
        if (StepExecutionWarnings.get().hasErrors() || StepExecutionWarnings.get().hasWarnings()) {
            // Any error or warning recorded by earlier steps blocks the uninstall, so the old
            // installation remains available for inspection.
            SetupLogger.LOGGER.warn("[Unix] Do not Uninstall old Helpdesk because there were errors or warnings.");

            SetupLogger.LOGGER.info("[Unix] Rename Serverproperties file");
            // Renaming instead of cleaning up keeps the old properties file on disk alongside the
            // skipped installation.
            configMigrator.renameToConverted();

            StepExecutionWarnings.get().warn(() -> HelpDeskSetupWizardPlugin.MSG.getMsg("unixUninstall.skipped", installDir.toString()));
            return;
        }

        SetupLogger.LOGGER.info("[Unix] Move Serverproperties to APP_DATA");

        // Legacy files are dealt with before the uninstaller runs, so this happens even if the
        // uninstall command later fails.
        configMigrator.cleanUpLegacyFiles();

    // The uninstaller is looked up next to the migration source directory; for a source of
    // /x/hd/server it is /x/hd/Uninstaller/uninstaller.jar, run with -c.
    try {
        Path uninstaller = installDir.getParent().resolve("Uninstaller/uninstaller.jar");
        String[] cmdArray = {"java", "-jar", uninstaller.toString(), "-c"};
        SetupLogger.LOGGER.info("[Unix] Uninstall old Helpdesk");
        SetupLogger.LOGGER.info(String.format("[Unix] Run %s", Arrays.toString(cmdArray)));

        // The Uninstaller folder is used as the working directory, and the command's returned
        // output is written to the setup log.
        String uninstaller_log = commandExecutor.executeCommand(cmdArray, uninstaller.getParent().toFile());
        SetupLogger.LOGGER.info("[Unix] " + uninstaller_log);

    } catch (CommandExecutor.UnsuccessfulExecutionException e) {
        // Do not fail the migration but report the error

        SetupLogger.LOGGER.error(e);
        // The failure is recorded as an error for the wizard, but the step itself still completes
        // normally.
        StepExecutionWarnings.get().error(() -> HelpDeskSetupWizardPlugin.MSG.getMsg("unixUninstall.failed", e.getMessage()));
    }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SetupStepPriority getPriority() {

        // StepPriorities fixes this step's place among the other setup steps.
        return StepPriorities.PRIORITY_20000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig executionConfiguration) {

        // The directory string is computed when the message is requested and captured by the
        // lambda, so later calls to the getter reuse it.
        String installDir = MigrationPaths.getMigrationSourceDir().toAbsolutePath().toString();
        return () -> HelpDeskSetupWizardPlugin.MSG.getMsg("unixUninstall.executionMessage", installDir);
    }

    @Override
    public EmptyStepConfig updateConfiguration(StepConfigurationStorage configurationStorage, StepsRepository stepsRepo,
                                               EmptyStepConfig configToUpdate, StepKey stepKey) {

        // The step has no settings, so the stored configuration and the inputs are ignored and a
        // fresh empty config is returned.
        return new EmptyStepConfig();
    }

}
