/*
 * Setup step that runs the attachment migration once per setup, and only when the installation is
 * an update from a version below 8. execute looks up the migration backdoor and the statement
 * provider from the plugin manager. It wraps the step's progress listener in a
 * MigrationProgressTracker, opens a database connection from the current configuration and runs
 * AttachmentMigrator on the migration source directory. Failures of the migration and of opening
 * the connection reach the wizard as a StepExecutionException.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.attachments;

import com.inet.helpdesk.plugins.attachments.server.AttachmentStatementProvider;
import com.inet.helpdesk.plugins.attachments.server.api.UpdateAttachmentForMigrationBackdoor;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.InstallationMode;
import com.inet.helpdesk.plugins.setupwizard.SetupModeDetector;
import com.inet.helpdesk.plugins.setupwizard.migrators.MigrationException;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.steps.StepPriorities;
import com.inet.helpdesk.plugins.setupwizard.steps.configmigration.MigrationPaths;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class AttachmentsMigrationStep extends SetupStep<EmptyStepConfig> {

    public static final StepKey KEY = new StepKey( "attachmentsMigration" );

    private DatabaseConnectionFactory connectionFactory;

    public AttachmentsMigrationStep( DatabaseConnectionFactory connectionFactory ) {
        if( connectionFactory == null ) {
            throw new IllegalArgumentException( "database connection factory must not be null" );
        }
        this.connectionFactory = connectionFactory;
    }

    @Override
    public StepKey stepKey() {
        return KEY;
    }

    public String getStepDisplayName() {
        return HelpDeskSetupWizardPlugin.MSG.getMsg( "attachments.displayName" );
    }

    @Override
    public boolean hasPendingTasks() {
        // Any other installation mode reports nothing pending, so the step does no work.
        return SetupModeDetector.isMode( InstallationMode.UPDATE_FROM_VERSION_BELOW_8 );
    }

    @Override
    public boolean doesRequireToRestartServerAfterExecution( EmptyStepConfig settings ) {
        return false;
    }

    @Override
    public void execute( EmptyStepConfig settings, Map<String, String> sessionMetaData ) throws StepExecutionException {

        ServerPluginManager pluginManager = ServerPluginManager.getInstance();

        UpdateAttachmentForMigrationBackdoor updateBackdoor = pluginManager.getSingleInstance( UpdateAttachmentForMigrationBackdoor.class );
        AttachmentStatementProvider statementProvider = pluginManager.getSingleInstance( AttachmentStatementProvider.class );
        MigrationProgressTracker progressTracker = new MigrationProgressTracker( getStepExecutionProgressListener() );

        // The writer thread already closes this connection when its run ends. This close also
        // covers runs where no writer starts, such as a missing directory or no subdirectories.
        try( Connection connection = connectionFactory.getConnectionFromCurrentConfiguration() ) {
            AttachmentMigrator migrator = new AttachmentMigrator(
                    updateBackdoor, statementProvider, connection, progressTracker );

            migrator.migrate( MigrationPaths.getMigrationSourceDir() );
        } catch( MigrationException | ClassNotFoundException | SQLException e ) {
            throw new StepExecutionException( e );
        }
    }

    public SetupStepPriority getPriority() {
        return StepPriorities.PRIORITY_3333;
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig settings ) {
        return () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "attachments.executionMessage" );
    }

    @Override
    public EmptyStepConfig updateConfiguration(
            StepConfigurationStorage previousStepsConfigurations, StepsRepository stepsRepository,
            EmptyStepConfig currentConfiguration, StepKey stepToExecute ) {
        // Nothing is configurable, so a fresh empty config is returned whatever the earlier steps
        // stored.
        return new EmptyStepConfig();
    }

    @Override
    public boolean willPerformIrreversibleMigration( EmptyStepConfig settings ) {
        // True because the writer deletes each source file once its transaction is committed.
        return true;
    }

    public ExecutionRestriction getExecutionRestriction() {
        return ExecutionRestriction.ONCE_PER_SETUP;
    }
}
