/*
 * Runs the permissions part of the setup wizard, and what it does depends on the installation mode
 * that SetupModeDetector reports. On a new installation it creates the dispatcher group. On an
 * update from a version below 8 it opens a database connection and hands it to
 * PermissionsMigrator, which turns the old database permissions into user group permissions. In
 * every other mode it only logs a warning. It waits for the user manager before touching
 * UserGroupManager, and it wraps migration and SQL failures in a StepExecutionException.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.permissions;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.core.permissions.SimpleConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.InstallationMode;
import com.inet.helpdesk.plugins.setupwizard.SetupModeDetector;
import com.inet.helpdesk.plugins.setupwizard.migrators.MigrationException;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseSettingsExtractor;
import com.inet.helpdesk.plugins.setupwizard.steps.StepPriorities;
import com.inet.helpdesk.plugins.setupwizard.steps.initnewinstallation.DispatcherGroupSetup;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Setup wizard migration step for permissions.
 */
public class PermissionsMigrationStep extends SetupStep<EmptyStepConfig> {

    /**
     * Key that stepKey() returns to identify this step in the wizard.
     */
    public static final StepKey KEY = new StepKey( "permissionsMigration" );

    private DatabaseSettingsExtractor databaseSettingsExtractor;
    private DatabaseConnectionFactory connectionFactory;

    /**
     * Both collaborators are checked here, so execute() never has to deal with a null extractor or
     * connection factory.
     */
    public PermissionsMigrationStep( DatabaseSettingsExtractor databaseSettingsExtractor,
                                      DatabaseConnectionFactory connectionFactory ) {
        if( databaseSettingsExtractor == null ) {
            throw new IllegalArgumentException( "database settings extractor must not be null" );
        }
        if( connectionFactory == null ) {
            throw new IllegalArgumentException( "database connection factory must not be null" );
        }
        this.databaseSettingsExtractor = databaseSettingsExtractor;
        this.connectionFactory = connectionFactory;
    }

    @Override
    public StepKey stepKey() {
        return KEY;
    }

    @Override
    public String getStepDisplayName() {
        return HelpDeskSetupWizardPlugin.MSG.getMsg( "permissionsMigration.displayName" );
    }

    @Override
    public boolean hasPendingTasks() {
        // Work is pending in only two modes, the same two that execute() handles; every other mode
        // reaches the default branch, which only logs.
        return SetupModeDetector.isMode( InstallationMode.UPDATE_FROM_VERSION_BELOW_8 )
            || SetupModeDetector.isMode( InstallationMode.NEW_INSTALLATION );
    }

    @Override
    public boolean willPerformIrreversibleMigration( EmptyStepConfig stepConfig ) {
        // Only the update branch rewrites existing data. A new installation just adds a group, so
        // it is not reported as irreversible.
        return SetupModeDetector.isMode( InstallationMode.UPDATE_FROM_VERSION_BELOW_8 );
    }

    @Override
    public ExecutionRestriction getExecutionRestriction() {
        return ExecutionRestriction.ONCE_PER_SETUP;
    }

    @Override
    public boolean doesRequireToRestartServerAfterExecution( EmptyStepConfig stepConfig ) {
        // A restart is requested in every mode, including modes where execute() only logs.
        return true;
    }

    @Override
    public void execute( EmptyStepConfig stepConfig, Map<String, String> map ) throws StepExecutionException {
        try {
            Configuration configuration = ConfigurationManager.getInstance().getCurrent();
            // The settings are read from the current configuration, but execute() only uses them
            // for the driver check in the update branch.
            DatabaseConfigInfo databaseConfigInfo = databaseSettingsExtractor.extract( configuration );

            // No connection is opened yet; the update branch alone calls getConnection(), inside a
            // try-with-resources block.
            SimpleConnectionFactory simpleConnectionFactory = createConnectionFactory();

            // Must run before UserGroupManager.getInstance() below, so that group changes only
            // start once the user manager is available.
            UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );

            UserGroupManager userGroupManager = UserGroupManager.getInstance();

            switch( SetupModeDetector.getMode() ) {
                case NEW_INSTALLATION:
                    new DispatcherGroupSetup().createDispatcherGroup( userGroupManager );
                    break;

                case UPDATE_FROM_VERSION_BELOW_8:
                    // The inetora flag is passed on to the migrator unchanged, together with the
                    // connection.
                    boolean isInetOra = databaseConfigInfo.getDriver() == DatabaseConfigInfo.DatabaseType.inetora;
                    // The connection is closed when the migration ends, whether it succeeds or
                    // throws.
                    try( Connection connection = simpleConnectionFactory.getConnection() ) {
                        new PermissionsMigrator( userGroupManager ).migrate( connection, isInetOra );
                    }

                    break;

                default:
                    // Any mode other than the two handled above makes no changes and only leaves a
                    // warning in the setup log.
                    SetupLogger.LOGGER.warn( "Nothing to do in PermissionMigrationStep, mode was " + SetupModeDetector
                        .getMode() );
                    break;

            }

        } catch( MigrationException | SQLException e ) {
            // Covers MigrationException from the migrator, plus SQLException from opening or
            // closing the connection, including a driver class that could not be found.
            throw new StepExecutionException( e );
        }
    }

    /**
     * Adapts DatabaseConnectionFactory to SimpleConnectionFactory. A ClassNotFoundException is
     * rethrown as SQLException, so callers only see the one checked type that execute() already
     * catches.
     */
    private SimpleConnectionFactory createConnectionFactory() {
        return () -> {
            try {
                return connectionFactory.getConnectionFromCurrentConfiguration();
            } catch( ClassNotFoundException e ) {
                throw new SQLException( e );
            }
        };
    }

    @Override
    public SetupStepPriority getPriority() {
        return StepPriorities.PRIORITY_4444;
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig ) {
        // The message follows the same mode split as execute(): one text for new installations,
        // and another for all other modes.
        if( SetupModeDetector.isMode( InstallationMode.NEW_INSTALLATION ) ) {
            return () -> HelpDeskSetupWizardPlugin.MSG.getMsg(
                "permissionsMigration.newInstall.executionMessage" );
        }

        return () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "permissionsMigration.executionMessage" );
    }

    @Override
    public EmptyStepConfig updateConfiguration( StepConfigurationStorage stepConfigurationStorage,
                                                StepsRepository stepsRepository,
                                                EmptyStepConfig stepConfig,
                                                StepKey stepKey ) {
        // The step has no settings, so a new empty configuration is returned whatever the inputs
        // are.
        return new EmptyStepConfig();
    }
}
