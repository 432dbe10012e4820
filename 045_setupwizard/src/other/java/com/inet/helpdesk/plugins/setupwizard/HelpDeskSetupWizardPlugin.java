/*
 * Prepares and registers the i-net HelpDesk setup wizard. The constructor migrates server
 * properties from an old installation through a ServerPropertiesMigration instance and adds
 * configuration migrators. registerExtension then builds shared helpers, such as one
 * DatabaseConnectionFactory and one port checker, and detects the installation mode. It registers
 * the setup steps, the client messages and listeners with the plugin manager, adding some steps
 * only when other plugins are loaded. When setup completes, a listener cleans up legacy files,
 * records the migrated version and detects the mode again. A partial uninstall lowers that
 * recorded version so the next detection no longer sees a fully migrated installation.
 */
package com.inet.helpdesk.plugins.setupwizard;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.utils.DatabaseVersionChecker;
import com.inet.helpdesk.plugins.setupwizard.migrators.addons.AddonsMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.migrators.attachments.AttachmentsMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.migrators.attachments.embeddedcorrection.EmbeddedFlagCorrectionStep;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseSettingsExtractor;
import com.inet.helpdesk.plugins.setupwizard.migrators.notification.NotificationMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.migrators.permissions.HelpDeskPermissionMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.migrators.permissions.PermissionsMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.migrators.reports.ReportsMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.migrators.translations.TranslationMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.steps.HelpDeskPamListener;
import com.inet.helpdesk.plugins.setupwizard.steps.cleanup.CleanupStep;
import com.inet.helpdesk.plugins.setupwizard.steps.configmigration.ConfigurationMigrationRunner;
import com.inet.helpdesk.plugins.setupwizard.steps.configmigration.DatabaseConfigMigrator;
import com.inet.helpdesk.plugins.setupwizard.steps.configmigration.EmailAccountMigrator;
import com.inet.helpdesk.plugins.setupwizard.steps.configmigration.MigrationPaths;
import com.inet.helpdesk.plugins.setupwizard.steps.configmigration.ServerPropertiesMigration;
import com.inet.helpdesk.plugins.setupwizard.steps.configmigration.WinRegConfigCopier;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseSetupStep;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseSetupVeto;
import com.inet.helpdesk.plugins.setupwizard.steps.database.bugfix.CustomUrlCorrectionMigrator;
import com.inet.helpdesk.plugins.setupwizard.steps.initmigration.InitUpdateBelow8Step;
import com.inet.helpdesk.plugins.setupwizard.steps.initnewinstallation.InitNewInstallationStep;
import com.inet.helpdesk.plugins.setupwizard.steps.initupdate.InitUpdateStep;
import com.inet.helpdesk.plugins.setupwizard.steps.license.SkippableLicenseStep;
import com.inet.helpdesk.plugins.setupwizard.steps.migrateproxy.MigrateProxyStep;
import com.inet.helpdesk.plugins.setupwizard.steps.permission.init.PermissionInitStep;
import com.inet.helpdesk.plugins.setupwizard.steps.persistence.user.UserAvatarMigrator;
import com.inet.helpdesk.plugins.setupwizard.steps.precondition.PreconditionChecker;
import com.inet.helpdesk.plugins.setupwizard.steps.precondition.PreconditionStep;
import com.inet.helpdesk.plugins.setupwizard.steps.resource.HdGroupMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.steps.resource.ResourceToGroupMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.steps.unix.UnixUninstallStep;
import com.inet.helpdesk.plugins.setupwizard.steps.updateproxy.ProxyUpdateStep;
import com.inet.helpdesk.plugins.setupwizard.steps.user.UsernameMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.steps.webserver.IisWebServerStep;
import com.inet.helpdesk.plugins.setupwizard.uninstaller.IisProxyUninstaller;
import com.inet.lib.core.OS;
import com.inet.logging.LogManager;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoPower;
import com.inet.report.repository.setup.RepositoryMigrationStep;
import com.inet.report.repository.setup.TaskPlannerUserHomeMigrationStep;
import com.inet.report.repository.setup.UserDirectoriesPermissionsMigrationStep;
import com.inet.setupwizard.api.ServerUrlProvider;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepsExecutionListener;
import com.inet.setupwizard.basicsteps.CommandExecutor;
import com.inet.setupwizard.basicsteps.license.LicenseStepConfigChecker;
import com.inet.setupwizard.basicsteps.pam.ShadowFileChecker;
import com.inet.setupwizard.basicsteps.persistence.user.MigratePersistenceUserNameToIdStep;
import com.inet.setupwizard.basicsteps.webserver.ProxyConnectionRecognizer;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepConfigurationUpdater;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepInitialConfigurationCreator;
import com.inet.shared.servlet.PortChecker;
import com.inet.shared.utils.Version;
import com.inet.webserver.webconfig.WebConfigFileManager;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Contains multiple general i-net HelpDesk setup steps which need to be run during installation and update.
 *
 */
@PluginInfo( id = "helpdesksetupwizard",
             dependencies = "setupwizard;helpdesk;reporting;attachments;webserver",
             optionalDependencies = "remotegui;taskplanner;taskplanner.reporting;repository;adhoc;notification",
             group = "helpdesk",
             flags = "core",
             initAfter = "setupwizard",
             packages = "com.inet.helpdesk.plugins.setupwizard.migrators.database",
             description = "Contains multiple general i-net HelpDesk setup steps which need to be run during installation and update.",
             description_de = "Enthält mehrere allgemeine i-net HelpDesk-Setup-Schritte, die während der Installation und Aktualisierung ausgeführt werden müssen.",
             version = "8.3")
public class HelpDeskSetupWizardPlugin implements ServerPlugin
{

    /**
     * Messages
     */
    public static final I18nMessages MSG =
            new I18nMessages( "com.inet.helpdesk.plugins.setupwizard.i18n.Translations", HelpDeskSetupWizardPlugin.class );

    /**
     * Client-side messages that are bundled into the combined setupWizardCore.js script registered
     * near the end of registerExtension.
     */
    public static final I18nMessages MSG_CLIENT = new I18nMessages(
                                                                    "com.inet.helpdesk.plugins.setupwizard.steps.i18n.LanguageResources",
                                                                    HelpDeskSetupWizardPlugin.class );

    /**
     * Set at the start of registerExtension; registerSetupStep dereferences it, so no step can be
     * registered before that assignment.
     */
    private ServerPluginManager pluginManager;

    /**
     * The name which is used to register the product within the Apache configuration file
     */
    public static final String PRODUCT_NAME_USED_IN_APACHE_CONFIG_FILE = "i-net-HelpDesk";

    /**
     * the procedure should be kept alive between initialization and the end of migration
     */
    private ServerPropertiesMigration migrationMaster;

    /**
     * initialize needed members
     */
    public HelpDeskSetupWizardPlugin()
    {
        // Brings the setup logger up to at least level 3 and leaves a higher level untouched;
        // registerExtension and init repeat the same check.
        if( SetupLogger.LOGGER.getLogLevel() < 3 )
        {
            SetupLogger.LOGGER.setLogLevel( 3 );
        }
        // The same instance is later passed to SetupModeDetector, UnixUninstallStep and the
        // setup-completed listener, so the data it collects here stays available until migration
        // ends.
        migrationMaster = new ServerPropertiesMigration();
        // Copies the old configuration into the new server properties during construction, before
        // any configuration migrator below is added.
        new ConfigurationMigrationRunner( migrationMaster, new WinRegConfigCopier() ).migrate();
        // These migrators are handed to ConfigurationManager, which decides when to apply them;
        // this plugin only adds them.
        ConfigurationManager.getInstance().addConfigurationMigrator( new DatabaseConfigMigrator() );
        ConfigurationManager.getInstance().addConfigurationMigrator( new CustomUrlCorrectionMigrator() );
        ConfigurationManager.getInstance().addConfigurationMigrator( new EmailAccountMigrator() );
        ConfigurationManager.getInstance().addConfigurationMigrator( new DatabaseVersionChecker.DVCMigrator() );
    }

    /**
     * Register all needed extensions of this plugin.
     *
     * @param spm {@link ServerPluginManager} to use for {@link ServerPluginManager#register(Class, Object)} calls.
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        pluginManager = spm;
        if( SetupLogger.LOGGER.getLogLevel() < 3 )
        {
            SetupLogger.LOGGER.setLogLevel( 3 );
        }
        PortChecker portChecker = new PortChecker();
        // Wraps the shared migrationMaster; the mode it detects is kept in a static field that
        // other code reads through SetupModeDetector.isMode and getMode.
        SetupModeDetector migrationDetector = new SetupModeDetector( migrationMaster );
        DatabaseConnectionFactory databaseConnectionFactory = new DatabaseConnectionFactory();
        // One factory object is registered under three extension types, so the instance injected
        // into the steps also receives setup execution and connection creation callbacks.
        spm.register( DatabaseConnectionFactory.class, databaseConnectionFactory );
        spm.register( SetupStepsExecutionListener.class, databaseConnectionFactory );
        spm.register( ConnectionCreationListener.class, databaseConnectionFactory );
        migrationDetector.detectMode();
        WebServerStepInitialConfigurationCreator initialConfigCreator = new WebServerStepInitialConfigurationCreator(
                                                                                                                      new ProxyConnectionRecognizer(),
                                                                                                                      "helpdesk",
                                                                                                                      new WebConfigFileManager() );
        // Shares portChecker with the IIS web server step registered below, so both work with the
        // same checker instance.
        WebServerStepConfigurationUpdater configUpdater = new WebServerStepConfigurationUpdater(
                                                                                                 initialConfigCreator,
                                                                                                 new ProxySetupMetaDataInConfigurationIO(),
                                                                                                 portChecker );
        // The database step and its veto reference each other: the veto gets the step here, and
        // the step gets the veto as its post-update task two lines below.
        DatabaseSetupStep databaseSetupStep = new DatabaseSetupStep( databaseConnectionFactory );
        registerSetupStep( databaseSetupStep );
        DatabaseSetupVeto databaseSetupVeto = new DatabaseSetupVeto( databaseSetupStep );
        // Registered as a VetoPower so the plugin manager can consult it. The same object also
        // runs as the step's post-update task.
        spm.register( VetoPower.class, databaseSetupVeto );
        databaseSetupStep.setPostUpdateTask( databaseSetupVeto );
        registerSetupStep( new IisWebServerStep( portChecker, configUpdater, new ProxySetupMetaDataInConfigurationIO() ) );
        // Uses the generic license checker and overrides only the trial warning text, which is
        // taken from this plugin's messages with the remaining days filled in.
        registerSetupStep( new SkippableLicenseStep( new LicenseStepConfigChecker()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            protected String getTrialWarning( long remainingTrialDays )
            {
                return MSG.getMsg( "license.trialLicenseWarning", remainingTrialDays );
            }
        } ) );
        // One extractor is shared by the permissions migration step and the optional notification
        // migration step.
        DatabaseSettingsExtractor dbSettingsExtractor = new DatabaseSettingsExtractor();
        registerSetupStep( new AddonsMigrationStep() );
        registerSetupStep( new ReportsMigrationStep() );
        registerSetupStep( new AttachmentsMigrationStep( databaseConnectionFactory ) );
        registerSetupStep( new PermissionsMigrationStep( dbSettingsExtractor, databaseConnectionFactory ) );
        registerSetupStep( new TranslationMigrationStep( databaseConnectionFactory ) );
        registerSetupStep( new InitNewInstallationStep( databaseConnectionFactory ) );
        registerSetupStep( new InitUpdateBelow8Step( databaseConnectionFactory ) );
        registerSetupStep( new InitUpdateStep() );
        registerSetupStep( new ProxyUpdateStep() );
        registerSetupStep( new MigrateProxyStep() );
        registerSetupStep( new CleanupStep() );
        registerSetupStep( new UnixUninstallStep( new CommandExecutor(), migrationMaster ) );
        registerSetupStep( new PreconditionStep( new PreconditionChecker() ) );

        // security migration
        registerSetupStep( new UsernameMigrationStep( databaseConnectionFactory ) );
        // Passes false and a HelpDesk avatar migrator to the shared persistence step from the
        // setup wizard library.
        registerSetupStep( new MigratePersistenceUserNameToIdStep( false, new UserAvatarMigrator() ) );
        registerSetupStep( new EmbeddedFlagCorrectionStep( databaseConnectionFactory ) );
        registerSetupStep( new ResourceToGroupMigrationStep( databaseConnectionFactory ) );
        registerSetupStep( new HelpDeskPermissionMigrationStep() );
        registerSetupStep( new HdGroupMigrationStep( databaseConnectionFactory ) );
        registerSetupStep( new PermissionInitStep() );

        // run after repository plugin is loaded
        if( spm.isPluginLoaded( "repository" ) )
        {
            // The anonymous Runnable is invoked immediately on this thread; nothing is deferred.
            // It only runs when the repository plugin is loaded.
            new Runnable()
            {

                @Override
                public void run()
                {
                    // executed when repository plugins is loaded, so all repository interfaces are present
                    registerSetupStep( new UserDirectoriesPermissionsMigrationStep( false ) );
                    // Kept in a variable because the task planner step needs this same instance.
                    RepositoryMigrationStep repositoryMigrationStep = new RepositoryMigrationStep();
                    registerSetupStep( repositoryMigrationStep );
                    // The task planner step also needs the task planner plugin, so it is added
                    // only when both plugins are loaded.
                    if( spm.isPluginLoaded( "taskplanner" ) )
                    {
                        registerSetupStep( new TaskPlannerUserHomeMigrationStep( repositoryMigrationStep ) );
                    }
                }
            }.run();
        }

        // run only if the notification plugin is loaded
        if( spm.isPluginLoaded( "notification" ) )
        {
            // Runs immediately, like the repository block, and reuses the shared extractor and
            // connection factory.
            new Runnable()
            {

                @Override
                public void run()
                {
                    NotificationMigrationStep notificationMigrationStep = new NotificationMigrationStep(
                                                                                                         dbSettingsExtractor,
                                                                                                         databaseConnectionFactory );
                    registerSetupStep( notificationMigrationStep );
                }
            }.run();
        }

        // JavaScript for setup wizard
        FileCombiner.CombinedFile fileSetupWizard = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        // The combined file has no source URLs (an empty array), so its content comes only from
        // the client messages added here.
        fileSetupWizard.addMessages( MSG_CLIENT );
        // Published for the remotegui plugin under the name setupWizardCore.js.
        CombinedFileDescription setupWizardCoreFile = new CombinedFileDescription( "remotegui", "setupWizardCore.js", fileSetupWizard );
        spm.register( CombinedFileDescription.class, setupWizardCoreFile );

        // A second SetupStepsExecutionListener, added beside the connection factory registered
        // earlier.
        spm.register( SetupStepsExecutionListener.class, new HelpDeskPamListener( new ShadowFileChecker() ) );
        // After the setup: clean up legacy files, record the migrated version and detect the mode again
        spm.register( SetupStepsExecutionListener.class, new SetupStepsExecutionListener()
        {
            @Override
            public void setupCompleted( boolean serverWillRestart )
            {
                // Legacy files are deleted only after an update from below version 8, and only
                // once MigrationPaths reports that no migration is still pending.
                if( SetupModeDetector.isMode( InstallationMode.UPDATE_FROM_VERSION_BELOW_8 )
                    && !MigrationPaths.needsMigration() )
                {
                    migrationMaster.cleanUpLegacyFiles();
                }
                // A failure to record the version is logged rather than thrown, so the mode is
                // still detected again below.
                try
                {
                    recordMigratedVersion();
                }
                catch( IOException e )
                {
                    SetupLogger.LOGGER.error( e );
                }
                migrationDetector.detectMode();
            }
        } );
        // Reads the server URL from the current configuration on every call, so later
        // configuration changes are returned.
        spm.register( ServerUrlProvider.class, () -> {
            return ConfigurationManager.getInstance().getCurrent().get( ConfigKey.SERVER_URL.getKey() );
        } );

        // The old service is stopped only on Linux, and only while a migration from the old
        // installation is pending.
        if( MigrationPaths.needsMigration() && OS.isLinux() )
        {
            stopOldUnixService();
        }
    }

    /**
     * Runs helpdesk.sh stop from the migration source directory. If the script file is missing, it
     * logs a warning and returns. Exit status 1 is treated as an already stopped service. Any
     * other failure, including one with no exit status, becomes an IllegalStateException that
     * propagates out of registerExtension.
     */
    private void stopOldUnixService()
    {
        SetupLogger.LOGGER.info( "[Unix] Try to stop the old helpdesk 7.6" );
        CommandExecutor commandExecutor = new CommandExecutor();
        try
        {
            Path helpdeskShPath = MigrationPaths.getMigrationSourceDir().resolve( "helpdesk.sh" );
            if( !Files.isRegularFile( helpdeskShPath ) )
            {
                SetupLogger.LOGGER.warn( String.format(
                                                        "[Unix] helpdesk.sh which I want to use to stop the old service does not exist. The installation may have already been removed. Path is %s.",
                                                        helpdeskShPath ) );
                return;
            }
            String[] command = { helpdeskShPath.toString(), "stop" };
            SetupLogger.LOGGER.info( String.format( "[Unix] Run %s", Arrays.toString( command ) ) );
            String output = commandExecutor.executeCommand( command );
            SetupLogger.LOGGER.info( "[Unix] " + output );
        }
        catch( CommandExecutor.UnsuccessfulExecutionException ex )
        {
            // The exit status is optional. Without it, or with any code other than 1, the else
            // branch rethrows.
            if( ex.getExitStatus().isPresent() && ex.getExitStatus().get() == 1 )
            {
                SetupLogger.LOGGER.debug( ex );
                SetupLogger.LOGGER.info( "[Unix] Stopping server returned code 1 - already stopped?" );
            }
            else
            {
                throw new IllegalStateException( ex );
            }
        }
    }

    /**
     * Stores exactly the version string that SetupModeDetector compares against, so both literals
     * must stay equal for detection to report NOTHING.
     */
    private void recordMigratedVersion() throws IOException
    {
        ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.SETUP_LAST_MIGRATED_VERSION.getKey(),
                                                             "8.3.498.516" );
    }

    /**
     * Register a {@link SetupStep} to the {@link #pluginManager}.
     *
     * @param step to register with the {@link #pluginManager}
     */
    private void registerSetupStep( SetupStep<?> step )
    {
        pluginManager.register( SetupStep.class, step );
    }

    @Override
    public void init( ServerPluginManager spm )
    {
        if( SetupLogger.LOGGER.getLogLevel() < 3 )
        {
            SetupLogger.LOGGER.setLogLevel( 3 );
        }
        // Only logs the scope and name of the active configuration; init registers nothing.
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        SetupLogger.LOGGER.status(
                                   String.format( "Current configuration is %s/%s", ConfigurationManager.getScopeName(
                                                                                                                       config.getScope() ),
                                                  config.getName() ) );
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }

    @Override
    public void uninstall( boolean isFullUninstall )
    {
        // Only a partial uninstall lowers the stored version. The IIS proxy is uninstalled for
        // both kinds of uninstall.
        if( !isFullUninstall )
        {
            reduceStoredVersion();
        }
        new IisProxyUninstaller().uninstall();
    }

    private void reduceStoredVersion()
    {
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        Version version = new Version( "8.3.498.516" );
        StringBuilder builder = new StringBuilder();
        builder.append( version.getMajor() ).append( "." ).append( version.getMinor() );
        // Only the micro build component is decremented; major, minor and build are copied
        // unchanged.
        builder.append( "." ).append( version.getBuild() ).append( "." ).append( version.getMicroBuild() - 1 );
        LogManager.getConfigLogger().info( "[HelpdeskSetupWizard] Reduce the Version in the configuration to " + builder );
        config.put( HDConfigKeys.SETUP_LAST_MIGRATED_VERSION.getKey(), builder.toString() );
    }
}
