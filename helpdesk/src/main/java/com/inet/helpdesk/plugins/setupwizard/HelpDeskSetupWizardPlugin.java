/*
 * Plugs the setup wizard's work into the server plugin manager: registerExtension builds every
 * setup step, migration and setup listener this plugin contributes and registers each under its
 * extension type. One DatabaseConnectionFactory instance is shared by the database step, the steps
 * that need connections and the listener registrations, so they all work with the same connection
 * state. The setup mode is checked once before any step is registered and again from a listener
 * after the setup completes. The remaining lifecycle methods do nothing except uninstall, which
 * runs the proxy uninstaller.
 */
package com.inet.helpdesk.plugins.setupwizard;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupModeChecker;
import com.inet.helpdesk.plugins.setupwizard.api.ReIndexTicketsListener;
import com.inet.helpdesk.plugins.setupwizard.migrators.actions.ActionsFlagMigration;
import com.inet.helpdesk.plugins.setupwizard.migrators.actions.FreeLinkingActionMigration;
import com.inet.helpdesk.plugins.setupwizard.migrators.addons.AddonsMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.migrators.autotext.AutoTextSystemTasksMigration;
import com.inet.helpdesk.plugins.setupwizard.migrators.autotext.AutoTextVisibilityMigration;
import com.inet.helpdesk.plugins.setupwizard.migrators.configmigration.ContentChangeableFlagMigration;
import com.inet.helpdesk.plugins.setupwizard.migrators.dashboard.LongestOpenTicketsWidgetMigration;
import com.inet.helpdesk.plugins.setupwizard.migrators.dashboard.TicketMetricWidgetsMigration;
import com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.UserFieldSettingsMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect.SqlSelectMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.migrators.itil.ItilProtectedMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.migrators.mail.AutoMailSuppressHeaderMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.migrators.mail.MailTemplatesMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.migrators.reports.ReportsMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.migrators.stopwatch.StopWatchSettingsMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.migrators.ticketfields.TicketFieldSettingsMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.migrators.ticketfields.TicketRatingFieldMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.migrators.tickets.AutoCcRecipientsMigrator;
import com.inet.helpdesk.plugins.setupwizard.migrators.tickets.UnreadFlagMigrator;
import com.inet.helpdesk.plugins.setupwizard.migrators.usergroup.BeepRemovalMigrator;
import com.inet.helpdesk.plugins.setupwizard.migrators.usergroup.UserGroupRenameMigrator;
import com.inet.helpdesk.plugins.setupwizard.migrators.workflow.WorkflowMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.steps.AdHocTemplatesMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.steps.Update244Step;
import com.inet.helpdesk.plugins.setupwizard.steps.authentication.AuthenticationSetupStep;
import com.inet.helpdesk.plugins.setupwizard.steps.cleanup.CleanupSetupStep;
import com.inet.helpdesk.plugins.setupwizard.steps.dashboard.SampleDashboardSetupStep;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseSetupStep;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseSetupVeto;
import com.inet.helpdesk.plugins.setupwizard.steps.iconinstallation.InstallIconsStep;
import com.inet.helpdesk.plugins.setupwizard.steps.initnewinstallation.InitNewInstallationStep;
import com.inet.helpdesk.plugins.setupwizard.steps.initupdate.ConfigBackupListener;
import com.inet.helpdesk.plugins.setupwizard.steps.initupdate.InitUpdateStep;
import com.inet.helpdesk.plugins.setupwizard.steps.initupdate.TriggerFileMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.steps.license.TrialLicenseStep;
import com.inet.helpdesk.plugins.setupwizard.steps.permissions.PermissionsMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.steps.plugin.LegacyPluginRemoval;
import com.inet.helpdesk.plugins.setupwizard.steps.plugin.ProcessPluginActivation;
import com.inet.helpdesk.plugins.setupwizard.steps.precondition.PreConditionStep;
import com.inet.helpdesk.plugins.setupwizard.steps.precondition.SetupPreconditions;
import com.inet.helpdesk.plugins.setupwizard.steps.resource.ResourceToGroupStep;
import com.inet.helpdesk.plugins.setupwizard.steps.updateproxy.ProxyUpdateStep;
import com.inet.helpdesk.plugins.setupwizard.steps.webserver.ProxyWebServerStep;
import com.inet.helpdesk.plugins.setupwizard.uninstaller.IisProxyUninstaller;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.veto.VetoPower;
import com.inet.setupwizard.api.ServerUrlProvider;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepsExecutionListener;
import com.inet.setupwizard.basicsteps.license.LicenseStepConfigChecker;
import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;
import com.inet.setupwizard.basicsteps.webserver.ProxyConnectionRecognizer;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepConfigurationUpdater;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepInitialConfigurationCreator;
import com.inet.shared.servlet.PortChecker;
import com.inet.webserver.webconfig.WebConfigFileManager;

/**
 * Registers the general i-net HelpDesk setup steps which need to be run during installation and update.
 */
@PluginInfo( id = "helpdesksetupwizard",
             dependencies = "setupwizard;helpdesk;reporting;attachments;webserver",
             optionalDependencies = "remotegui;taskplanner;taskplanner.reporting;repository;adhoc;notification",
             group = "helpdesk",
             flags = "core",
             initAfter = "setupwizard",
             packages = "com.inet.helpdesk.plugins.setupwizard.steps.database",
             description = "Contains multiple general i-net HelpDesk setup steps which need to be run during installation and update.",
             description_de = "Enthält mehrere allgemeine i-net HelpDesk-Setup-Schritte, die während der Installation und Aktualisierung ausgeführt werden müssen.",
             version = "26.10.243" )
public class HelpDeskSetupWizardPlugin implements ServerPlugin {

    /**
     * Messages
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.plugins.setupwizard.i18n.Translations", HelpDeskSetupWizardPlugin.class );

    /**
     * Set only at the start of registerExtension and read by registerSetupStep, so it is null
     * until the plugin manager calls registerExtension; registerSetupStep must not be used before
     * that.
     */
    private ServerPluginManager      pluginManager;

    /**
     * Register all setup steps and listeners of this plugin.
     *
     * @param spm {@link ServerPluginManager} to use for {@link ServerPluginManager#register(Class, Object)} calls.
     */
    @Override
    public void registerExtension( ServerPluginManager spm ) {
        // Has to come before the first registerSetupStep call, which dereferences this field.
        pluginManager = spm;
        // Only ever raises the setup logger's level to 3, never lowers it: a level of 1 becomes 3,
        // while a level of 5 stays 5.
        if( SetupLogger.LOGGER.getLogLevel() < 3 ) {
            SetupLogger.LOGGER.setLogLevel( 3 );
        }
        // the steps ask for the mode of the last check in hasPendingTasks
        new HelpDeskSetupModeChecker().checkMode();

        // A single factory instance is registered under three extension types, so setup-execution
        // callbacks, connection-creation callbacks and lookups by DatabaseConnectionFactory all
        // reach the same object. That same object is also passed to every step below that takes a
        // connection factory.
        DatabaseConnectionFactory connectionFactory = new DatabaseConnectionFactory();
        spm.register( DatabaseConnectionFactory.class, connectionFactory );
        spm.register( SetupStepsExecutionListener.class, connectionFactory );
        spm.register( ConnectionCreationListener.class, connectionFactory );

        // The step and its veto refer to each other. The step is built first because the veto's
        // constructor needs it. setPostUpdateTask then hands the veto back to the step, and the
        // veto is also registered as a VetoPower.
        DatabaseSetupStep databaseSetupStep = new DatabaseSetupStep( connectionFactory );
        registerSetupStep( databaseSetupStep );
        DatabaseSetupVeto databaseSetupVeto = new DatabaseSetupVeto( databaseSetupStep );
        spm.register( VetoPower.class, databaseSetupVeto );
        databaseSetupStep.setPostUpdateTask( databaseSetupVeto );

        // This PortChecker instance is shared by the configuration updater and the web server
        // step, so both use the same checker object.
        PortChecker portChecker = new PortChecker();
        WebServerStepInitialConfigurationCreator initialConfigCreator =
                        new WebServerStepInitialConfigurationCreator( new ProxyConnectionRecognizer(), "helpdesk", new WebConfigFileManager() );
        // The updater wraps the initial configuration creator, so the web server step gets both
        // through this one object.
        WebServerStepConfigurationUpdater configUpdater =
                        new WebServerStepConfigurationUpdater( initialConfigCreator, new ProxySetupMetaDataInConfigurationIO(), portChecker );
        registerSetupStep( new ProxyWebServerStep( portChecker, configUpdater, new ProxySetupMetaDataInConfigurationIO() ) );
        registerSetupStep( new ProxyUpdateStep() );
        registerSetupStep( new TrialLicenseStep( new LicenseStepConfigChecker() ) );
        registerSetupStep( new PreConditionStep( new SetupPreconditions() ) );
        registerSetupStep( new AuthenticationSetupStep() );

        // A new installation and the connection-based steps and migrations below receive the
        // shared factory rather than opening their own.
        registerSetupStep( new InitNewInstallationStep( connectionFactory ) );
        registerSetupStep( new InitUpdateStep() );
        registerSetupStep( new TriggerFileMigrationStep() );
        registerSetupStep( new CleanupSetupStep() );
        registerSetupStep( new InstallIconsStep() );
        registerSetupStep( new SampleDashboardSetupStep() );
        registerSetupStep( new PermissionsMigrationStep() );
        registerSetupStep( new ResourceToGroupStep( connectionFactory ) );
        registerSetupStep( new AdHocTemplatesMigrationStep( connectionFactory ) );
        registerSetupStep( new Update244Step() );

        // migrations of the data of older versions
        registerSetupStep( new AddonsMigrationStep() );
        // Each migration is registered as its own SetupStep. Registration order here is simply the
        // order of these calls.
        registerSetupStep( new ReportsMigrationStep() );
        registerSetupStep( new ActionsFlagMigration() );
        registerSetupStep( new FreeLinkingActionMigration() );
        // The AutoTextManager is fetched from the plugin manager while this method runs and
        // injected through a setter, because this migration takes no constructor arguments.
        AutoTextSystemTasksMigration autoTextSystemTasksMigration = new AutoTextSystemTasksMigration();
        autoTextSystemTasksMigration.setAutoTextManager( spm.getSingleInstance( AutoTextManager.class ) );
        registerSetupStep( autoTextSystemTasksMigration );
        // The manager is looked up again here, so both auto-text migrations hold whatever
        // getSingleInstance returns at registration time.
        AutoTextVisibilityMigration autoTextVisibilityMigration = new AutoTextVisibilityMigration();
        autoTextVisibilityMigration.setAutoTextManager( spm.getSingleInstance( AutoTextManager.class ) );
        registerSetupStep( autoTextVisibilityMigration );
        registerSetupStep( new ContentChangeableFlagMigration() );
        registerSetupStep( new LongestOpenTicketsWidgetMigration() );
        registerSetupStep( new TicketMetricWidgetsMigration() );
        registerSetupStep( new UserFieldSettingsMigrationStep( connectionFactory ) );
        registerSetupStep( new SqlSelectMigrationStep( connectionFactory ) );
        registerSetupStep( new ItilProtectedMigrationStep() );
        registerSetupStep( new AutoMailSuppressHeaderMigrationStep() );
        registerSetupStep( new MailTemplatesMigrationStep() );
        registerSetupStep( new StopWatchSettingsMigrationStep() );
        registerSetupStep( new TicketFieldSettingsMigrationStep( connectionFactory ) );
        registerSetupStep( new TicketRatingFieldMigrationStep() );
        registerSetupStep( new AutoCcRecipientsMigrator() );
        registerSetupStep( new UnreadFlagMigrator( connectionFactory ) );
        registerSetupStep( new BeepRemovalMigrator() );
        registerSetupStep( new UserGroupRenameMigrator() );
        // Kept in a local variable because the same instance is registered twice: once as a setup
        // step and once as a ServerPluginManagerListener, so it receives plugin manager events as
        // well as running as a step.
        WorkflowMigrationStep workflowMigrationStep = new WorkflowMigrationStep( connectionFactory );
        registerSetupStep( workflowMigrationStep );
        spm.register( ServerPluginManagerListener.class, workflowMigrationStep );

        // Two PluginActivationInformation providers are registered side by side; each is a
        // separate extension of the same type.
        spm.register( PluginActivationInformation.class, new LegacyPluginRemoval() );
        spm.register( PluginActivationInformation.class, new ProcessPluginActivation() );
        // Together with the connection factory and the anonymous listener below, this plugin
        // registers four SetupStepsExecutionListener extensions.
        spm.register( SetupStepsExecutionListener.class, new ConfigBackupListener() );
        spm.register( SetupStepsExecutionListener.class, new ReIndexTicketsListener() );
        // after the setup the mode is checked again, so that the steps see the new state
        spm.register( SetupStepsExecutionListener.class, new SetupStepsExecutionListener() {
            // The serverWillRestart flag is ignored, so the mode check runs whether or not a
            // restart follows.
            @Override
            public void setupCompleted( boolean serverWillRestart ) {
                new HelpDeskSetupModeChecker().checkMode();
            }
        } );
        // Reads the server URL from the current configuration on every call instead of caching it.
        spm.register( ServerUrlProvider.class, () -> ConfigurationManager.getInstance().getCurrent().get( ConfigKey.SERVER_URL.getKey() ) );
    }

    /**
     * Register a {@link SetupStep} to the {@link #pluginManager}.
     *
     * @param step to register with the {@link #pluginManager}
     */
    private void registerSetupStep( SetupStep<?> step ) {
        // Every step is registered under the raw SetupStep class whatever its type parameter, so
        // the wizard finds all of them through one extension type.
        pluginManager.register( SetupStep.class, step );
    }

    /**
     * All registration happens in registerExtension, so nothing is left to do at init.
     */
    @Override
    public void init( ServerPluginManager spm ) {
    }

    /**
     * This plugin has no state that needs resetting; the pluginManager reference stays as set by
     * registerExtension.
     */
    @Override
    public void reset() {
    }

    /**
     * No work is done on restart; the steps and listeners registered earlier stay in place.
     */
    @Override
    public void restart() {
    }

    /**
     * Runs IisProxyUninstaller whether isFullUninstall is true or false.
     */
    @Override
    public void uninstall( boolean isFullUninstall ) {
        new IisProxyUninstaller().uninstall();
    }
}
