/*
 * Wizard step that sets up, updates or migrates the bundled reports, depending on the installation
 * mode from SetupModeDetector. hasPendingTasks and execute both first require the "repository"
 * plugin to be loaded. execute then builds a fresh ReportsMigrator through createMigrator and
 * calls init, migrate or update for the current mode. Only the pre-8 path opens a database
 * connection from connectionFactory. The display name and the info message also switch on the
 * mode, reading it each time they are called.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.reports;

import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.InstallationMode;
import com.inet.helpdesk.plugins.setupwizard.SetupModeDetector;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.HdDatabaseCheck;
import com.inet.helpdesk.plugins.setupwizard.steps.StepPriorities;
import com.inet.helpdesk.plugins.setupwizard.steps.configmigration.MigrationPaths;
import com.inet.plugin.ServerPluginManager;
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
import com.inet.shared.utils.Version;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Setup step responsible for managing the reports that are included in the application.
 * Depending on the SetupMode, the reports will be
 * <ul>
 *     <li>{@code UPDATE_FROM_VERSION_BELOW_8}: migrated from the migration source dir.</li>
 *     <li>{@code UPDATE_FROM_VERSION_8_OR_ABOVE}: updated based on the last migrated version.</li>
 *     <li>{@code NEW_INSTALLATION}: initialized.</li>
 * </ul>
 */
public class ReportsMigrationStep extends SetupStep<EmptyStepConfig> {

    /**
     * Identifier under which the wizard tracks this step; stepKey returns this shared instance.
     */
    public static final StepKey KEY = new StepKey( "reportsMigration" );

    private DatabaseConnectionFactory connectionFactory;

    /**
     * Constructor.
     *
     * @param connectionFactory {@link DatabaseConnectionFactory} used to lookup the connection.
     * Is only used when migrating from pre-8.0 installations.
     */
    public ReportsMigrationStep( DatabaseConnectionFactory connectionFactory ) {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public StepKey stepKey() {
        return KEY;
    }

    public String getStepDisplayName() {
        // The default branch covers UPDATE_FROM_VERSION_BELOW_8 and also NOTHING, so both get the
        // "update78" display name.
        switch (SetupModeDetector.getMode()) {
            case NEW_INSTALLATION:
                return HelpDeskSetupWizardPlugin.MSG.getMsg( "reports.displayName.init" );
            case UPDATE_FROM_VERSION_8_OR_ABOVE:
                return HelpDeskSetupWizardPlugin.MSG.getMsg( "reports.displayName.update8" );
            default:
                return HelpDeskSetupWizardPlugin.MSG.getMsg("reports.displayName.update78" );
        }
    }

    @Override
    public boolean hasPendingTasks() {
        // Without the repository plugin this returns false whatever the mode; with it, every mode
        // except NOTHING counts as pending work.
        if (!ServerPluginManager.getInstance().isPluginLoaded( "repository" )) {
            SetupLogger.LOGGER.info( "[Report Migration] No repository plugin is active - skipping the report migration" );
            return false;
        }

        return SetupModeDetector.getMode() != InstallationMode.NOTHING;
    }

    @Override
    public boolean doesRequireToRestartServerAfterExecution( EmptyStepConfig stepConfig ) {
        return false;
    }

    @Override
    public boolean willPerformIrreversibleMigration( EmptyStepConfig settings ) {
        // Only the pre-8 migration is reported as irreversible; a new installation and an update
        // from 8 or above are not.
        return SetupModeDetector.isMode( InstallationMode.UPDATE_FROM_VERSION_BELOW_8 );
    }

    @Override
    public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException {
        // The plugin check runs again at execution time; when it fails, the step records a
        // user-visible warning and returns normally instead of throwing.
        if (!ServerPluginManager.getInstance().isPluginLoaded( "repository" )) {
            SetupLogger.LOGGER.warn( "[Report Migration Execution] No repository plugin is active - skipping the report migration" );
            StepExecutionWarnings.get().warn(() -> HelpDeskSetupWizardPlugin.MSG.getMsg("reports.warn.noRepo"));
            return;
        }
        try {
            // Each execution creates its own migrator; an IOException from createMigrator is
            // wrapped by the catch below like the other failures.
            ReportsMigrator migrator = createMigrator();
            // NOTHING has no case here, so in that mode execute creates the migrator and then does
            // nothing with it.
            switch (SetupModeDetector.getMode()) {
                case NEW_INSTALLATION:
                    // No saved installation --> just deploy the reports
                    migrator.init();
                    break;
                case UPDATE_FROM_VERSION_BELOW_8:
                    // try-with-resources closes the connection after migrate finishes or throws,
                    // and also when the table check finds nothing.
                    try(Connection connection = connectionFactory.getConnectionFromCurrentConfiguration()) {
                        Path sourceDir = MigrationPaths.getMigrationSourceDir();
                        // If tblReporte is absent, there are no old reports to migrate and the
                        // step ends without error.
                        if(HdDatabaseCheck.tableExists(connection, "tblReporte" )) {
                            migrator.migrate( connection, sourceDir );
                        } else {
                            SetupLogger.LOGGER.info( "[Reports] Nothing to migrate - done" );
                        }
                    }
                    break;
                case UPDATE_FROM_VERSION_8_OR_ABOVE:
                    // installation detected, update reports
                    migrator.update( (Version) SetupModeDetector.lastMigratedVersion.get() );
                    break;
            }
        } catch (SQLException | IOException | ClassNotFoundException e) {
            // SQL, I/O and class-loading failures from any branch are all reported to the wizard
            // as one StepExecutionException with the original cause.
            throw new StepExecutionException( e );
        }
    }

    public ExecutionRestriction getExecutionRestriction() {
        // Limits this step to a single run within one setup.
        return ExecutionRestriction.ONCE_PER_SETUP;
    }

    /**
     * Creates migrator with generated dependencies.
     *
     * @return Migrator.
     * @throws IOException on I/O errors.
     */
    protected ReportsMigrator createMigrator() throws IOException {
        // Both MigrationPaths directories are resolved when this method is called, and an
        // IOException from either lookup propagates. Being protected, the method can be overridden
        // to supply other collaborators.
        return new ReportsMigrator(
                new ReportsInitializer(),
                new ReportFileMigrator(),
                new ReportTreeLoader(),
                new ReportTaskPathMigrator(),
                new ReportLinkPatcher(),
                MigrationPaths.getNewInstallDir(),
                MigrationPaths.getMigrationSourceDir()
        );
    }

    public SetupStepPriority getPriority() {
        return StepPriorities.REPORTS_MIGRATION;
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig ) {
        // For NOTHING no case matches, so the method returns null instead of a message getter.
        switch (SetupModeDetector.getMode()) {
            case NEW_INSTALLATION:
                return ( ) -> HelpDeskSetupWizardPlugin.MSG.getMsg( "reports.executionMessage.init" );
            case UPDATE_FROM_VERSION_8_OR_ABOVE:
                return ( ) -> HelpDeskSetupWizardPlugin.MSG.getMsg( "reports.executionMessage.update8" );
            case UPDATE_FROM_VERSION_BELOW_8:
                return ( ) -> HelpDeskSetupWizardPlugin.MSG.getMsg( "reports.executionMessage.update78" );
        }
        return null;
    }

    @Override
    public EmptyStepConfig updateConfiguration(StepConfigurationStorage storage,
                                               StepsRepository repository,
                                               EmptyStepConfig stepConfiguration,
                                               StepKey changedStep) {
        // The step has no settings, so a new empty config is returned whatever the storage,
        // repository or changed step.
        return new EmptyStepConfig();
    }
}
