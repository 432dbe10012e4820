/*
 * A setup wizard step that carries addon settings from the database of an older installation into
 * the current configuration. It runs only when the installation is detected as an update from a
 * version below 8. It reads the addon list over a database connection, strips the "report=" prefix
 * from report link parameters, and stores the serialized list in the current configuration. It
 * then moves files named by four addon types from the working directory to the app data base
 * location. SQL and class loading failures abort the step, while a failed file move is only logged
 * and reported by the relocator.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.addons;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.AddonConfigList;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.plugins.setupwizard.InstallationMode;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.SetupModeDetector;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.steps.StepPriorities;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Migrates addon configuration from the database of a version below 8 into the current configuration.
 *
 */
public class AddonsMigrationStep extends SetupStep<EmptyStepConfig> {
    public static final StepKey KEY = new StepKey("addonsMigration");
    private AddonConfigReader addonConfigReader;
    private DatabaseConnectionFactory connectionFactory;

    /**
     * Both collaborators are required, and a null value fails here so that execute never has to
     * check them.
     */
    public AddonsMigrationStep(AddonConfigReader addonConfigReader, DatabaseConnectionFactory connectionFactory) {
        if (addonConfigReader == null) {
            throw new IllegalArgumentException("addon configuration provider must not be null");
        }

        if (connectionFactory == null) {
            throw new IllegalArgumentException("database connection factory must not be null");
        }

        this.addonConfigReader = addonConfigReader;
        this.connectionFactory = connectionFactory;
    }

    @Override public StepKey stepKey() {
        return KEY;
    }

    public String getStepDisplayName() {
        return HelpDeskSetupWizardPlugin.MSG.getMsg("addonsMigration.displayName");
    }

    /**
     * The step has work only in the update-from-below-8 installation mode, so in any other mode
     * the wizard finds nothing pending.
     */
    @Override public boolean hasPendingTasks() {
        return SetupModeDetector.isMode(InstallationMode.UPDATE_FROM_VERSION_BELOW_8);
    }

    @Override public boolean doesRequireToRestartServerAfterExecution(EmptyStepConfig stepConfig) {
        return false;
    }

    @Override
    public void execute(EmptyStepConfig stepConfig, Map<String, String> executionData) throws StepExecutionException {
        Configuration config = ConfigurationManager.getInstance().getCurrent();

        // The connection is built from the current configuration's database settings, and
        // try-with-resources closes it even when reading, fixing or relocating throws.
        try (Connection solrConnection = connectionFactory.getConnectionFromCurrentConfiguration()) {
            AddonConfigList loadedConfigList = addonConfigReader.loadAddonConfig(solrConnection);

            // The fixer runs before serialization, so the stored value already holds the fixed
            // parameters; for example "report=sales.rpt" is stored as "sales.rpt".
            new ReportLinkParameterFixer().fixReportLinkParameters(loadedConfigList);

            String serializedAddonConfigList = loadedConfigList.toString();
            SetupLogger.LOGGER.info("[AddonsMigration] Putting addon settings into current configuration: " + serializedAddonConfigList);
            // The whole serialized list replaces any value already stored under the addon configs
            // key.
            config.put(HDConfigKeys.ADDON_CONFIGS.getKey(), serializedAddonConfigList);

            // The empty path becomes the process working directory once the relocator makes it
            // absolute, so each addon file is looked up relative to that directory.
            Path sourceDir = Paths.get("");
            Path targetDir = AppDataLocation.getBaseLocationPath();
            AddonFilesRelocator relocator = new AddonFilesRelocator(sourceDir, targetDir);
            // Only addons with one of these class names have files moved; each one's execution
            // parameter is resolved as a relative path against both the source and the target
            // directory.
            relocator.relocateFiles(loadedConfigList, new ArrayList<String>() {{
                add("addons.AdditionalFields");
                add("addons.TabList");
                add("addons.TreeList");
                add("addons.TreeFields");
            }});
        } catch (SQLException | ClassNotFoundException e) {
            // The wrapped cause reaches the wizard as a failed execution, and the configuration
            // value may already have been put by then.
            throw new StepExecutionException(e);
        }
    }

    public SetupStepPriority getPriority() {
        return StepPriorities.PRIORITY_1111;
    }

    @Override public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig emptyStepConfig) {
        return () -> HelpDeskSetupWizardPlugin.MSG.getMsg("addonsMigration.executionMessage");
    }

    @Override
    public EmptyStepConfig updateConfiguration(StepConfigurationStorage stepConfigurationStorage, StepsRepository stepsRepository,
                                               EmptyStepConfig currentConfig, StepKey stepKey) {
        return new EmptyStepConfig();
    }

    /**
     * Reported as irreversible because the configuration value is overwritten and the files are
     * moved, not copied.
     */
    @Override
    public boolean willPerformIrreversibleMigration(EmptyStepConfig step) {
        return true;
    }

    public SetupStep.ExecutionRestriction getExecutionRestriction() {
        return SetupStep.ExecutionRestriction.ONCE_PER_SETUP;
    }
}
