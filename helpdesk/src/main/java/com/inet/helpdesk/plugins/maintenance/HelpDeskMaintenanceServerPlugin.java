/*
 * Wires the help desk maintenance features into the server plugin manager: a help entry, the
 * ticket search cache action, the data care, database migration and login modification service
 * pages with their request handlers and tasks, backup additions, and the HTML, JavaScript and
 * style resources those pages load. All registration happens in registerExtension; init, reset and
 * restart do nothing. The PluginInfo annotation declares the required plugins and the optional
 * ones (theme, fieldsettings and others), which are checked at run time before resources that rely
 * on them are registered. LOGGER and MSG are static, so other classes of the plugin can share
 * them, as HelpDeskBackupAdditionalInformation does with MSG.
 */
package com.inet.helpdesk.plugins.maintenance;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.plugins.maintenance.server.HelpDeskBackupAdditionalInformation;
import com.inet.helpdesk.plugins.maintenance.server.HelpDeskServerShutdownTrigger;
import com.inet.helpdesk.plugins.maintenance.server.backup.HelpDeskConfigurationBackupVeto;
import com.inet.helpdesk.plugins.maintenance.server.backup.tasks.ClientBackupTask;
import com.inet.helpdesk.plugins.maintenance.server.backup.tasks.ImagesBackupTask;
import com.inet.helpdesk.plugins.maintenance.server.backup.tasks.MailTemplatesBackupTask;
import com.inet.helpdesk.plugins.maintenance.server.backup.tasks.ReportsBackupTask;
import com.inet.helpdesk.plugins.maintenance.server.backup.tasks.TicketFieldSettingsBackupTask;
import com.inet.helpdesk.plugins.maintenance.server.backup.tasks.TriggersBackupTask;
import com.inet.helpdesk.plugins.maintenance.server.cache.HelpDeskTicketSearchCacheAction;
import com.inet.helpdesk.plugins.maintenance.server.cache.HelpDeskTicketSearchCacheExtension;
import com.inet.helpdesk.plugins.maintenance.server.datacare.DataCareExtension;
import com.inet.helpdesk.plugins.maintenance.server.datacare.DeactivatedCategoriesDataCareTask;
import com.inet.helpdesk.plugins.maintenance.server.datacare.DeactivatedLocationsDataCareTask;
import com.inet.helpdesk.plugins.maintenance.server.datacare.DeactivatedUsersDataCareTask;
import com.inet.helpdesk.plugins.maintenance.server.datacare.TicketDataCareTask;
import com.inet.helpdesk.plugins.maintenance.server.datacare.UnreferencedLocationsDataCareTask;
import com.inet.helpdesk.plugins.maintenance.server.datacare.UnreferencedUsersDataCareTask;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCareTask;
import com.inet.helpdesk.plugins.maintenance.server.datacare.handler.DataCareExecuteHandler;
import com.inet.helpdesk.plugins.maintenance.server.datacare.handler.DataCareInitHandler;
import com.inet.helpdesk.plugins.maintenance.server.datacare.handler.DataCarePreviewHandler;
import com.inet.helpdesk.plugins.maintenance.server.datacare.handler.DataCareStatusHandler;
import com.inet.helpdesk.plugins.maintenance.server.dbmigration.DBMigrationExtension;
import com.inet.helpdesk.plugins.maintenance.server.dbmigration.handler.GetCurrentDBSettingsHandler;
import com.inet.helpdesk.plugins.maintenance.server.dbmigration.handler.GetMigrationStatusHandler;
import com.inet.helpdesk.plugins.maintenance.server.dbmigration.handler.StartDbMigrationHandler;
import com.inet.helpdesk.plugins.maintenance.server.dbmigration.handler.ValidateDBSettingsHandler;
import com.inet.helpdesk.plugins.maintenance.server.loginmodification.AddLoginModificationTask;
import com.inet.helpdesk.plugins.maintenance.server.loginmodification.DeleteLoginModificationTask;
import com.inet.helpdesk.plugins.maintenance.server.loginmodification.LoginModificationExtension;
import com.inet.helpdesk.plugins.maintenance.server.loginmodification.RenameLoginModificationTask;
import com.inet.helpdesk.plugins.maintenance.server.loginmodification.api.LoginModificationTask;
import com.inet.helpdesk.plugins.maintenance.server.loginmodification.handler.LoginModificationExecuteHandler;
import com.inet.helpdesk.plugins.maintenance.server.loginmodification.handler.LoginModificationInitHandler;
import com.inet.helpdesk.plugins.maintenance.server.loginmodification.handler.LoginModificationResultHandler;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.maintenance.api.MaintenanceExtension;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.api.backup.BackupAdditionalInformation;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.backup.ConfigurationBackupVeto;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.permissions.Permission;
import com.inet.persistence.MaintenanceModeListener;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.theme.server.ThemeResource;

/**
 * Server plugin class of the maintenance.helpdesk plugin
 */
@PluginInfo( //
    id = "maintenance.helpdesk", //
    dependencies = "remotegui;helpdesk;maintenance;maintenance.reporting;helpdesksetupwizard", //
    optionalDependencies = "theme;help;repository;fieldsettings;inventory", //
    group = "administration;tickets", //
    packages = {"com.inet.helpdesk.plugins.maintenance.server.datacare.api"}, //
    version = "26.10.216", //
    icon = "com/inet/helpdesk/plugins/maintenance/images/maintenance_hd_48.png" //
)
public class HelpDeskMaintenanceServerPlugin implements ServerPlugin {

    /**
     * Logging logger
     */
    public final static Logger LOGGER = LogManager.getLogger("Maintenance");

    /**
     * Global Translations
     */
    public static final I18nMessages MSG =
        new I18nMessages("com.inet.helpdesk.plugins.maintenance.i18n.LanguageResources", HelpDeskMaintenanceServerPlugin.class);

    // Adds one help provider under the key "maintenance", with the number 9400 and the
    // "configuration" permission.
    @Override
    public void registerHelp(HelpProviderContainer hpc) {
        // The permission is looked up by name and created if it does not exist yet; the trailing
        // braces make an anonymous subclass with an empty body.
        hpc.add(new HelpProviderImpl("maintenance", 9400, Permission.valueOfExistingOrCreate("configuration")) {
        });
    }

    @Override
    public void registerExtension(ServerPluginManager spm) {

        // add ticket search cache action for maintenance
        HelpDeskTicketSearchCacheAction ticketCacheAction = new HelpDeskTicketSearchCacheAction();
        // One cache action instance is registered under two interfaces, so the maintenance cache
        // action and the connection creation listener share the same object and its state.
        spm.register(MaintenanceCacheAction.class, ticketCacheAction);
        // The cache extension registered just below wraps this same instance, so the maintenance
        // cache option and the listener act on one shared action.
        spm.register(ConnectionCreationListener.class, ticketCacheAction);

        // add cache options for the helpdesk
        spm.register(MaintenanceCacheExtension.class, new HelpDeskTicketSearchCacheExtension(ticketCacheAction));

        // add service pages (datacare, dbmigration, loginmodification)
        spm.register(MaintenanceExtension.class, new DataCareExtension());
        // The service pages use the same extension type, one registration each.
        spm.register(MaintenanceExtension.class, new DBMigrationExtension());
        // All three service pages register under MaintenanceExtension, so the plugin manager holds
        // three separate instances of that type.
        spm.register(MaintenanceExtension.class, new LoginModificationExtension());

        // server requests for data care, database migration and login modification
        spm.register(MaintenanceHandler.class, new GetCurrentDBSettingsHandler());
        // Each handler is registered as its own MaintenanceHandler instance; the handlers answer
        // the server requests that the data care, database migration and login modification pages
        // send.
        spm.register(MaintenanceHandler.class, new ValidateDBSettingsHandler());
        // The data care handlers come as a set of init, execute, preview and status.
        spm.register(MaintenanceHandler.class, new DataCareInitHandler());
        spm.register(MaintenanceHandler.class, new DataCareExecuteHandler());
        spm.register(MaintenanceHandler.class, new DataCarePreviewHandler());
        spm.register(MaintenanceHandler.class, new DataCareStatusHandler());
        // Database migration has a start handler and a status handler, alongside the settings
        // handlers registered above.
        spm.register(MaintenanceHandler.class, new StartDbMigrationHandler());
        spm.register(MaintenanceHandler.class, new GetMigrationStatusHandler());
        // Login modification handlers cover init, execute and fetching the result.
        spm.register(MaintenanceHandler.class, new LoginModificationInitHandler());
        spm.register(MaintenanceHandler.class, new LoginModificationExecuteHandler());
        spm.register(MaintenanceHandler.class, new LoginModificationResultHandler());

        // login modification tasks
        spm.register(LoginModificationTask.class, new AddLoginModificationTask());
        // The add, rename and delete login tasks share the LoginModificationTask type, one
        // registration each.
        spm.register(LoginModificationTask.class, new RenameLoginModificationTask());
        spm.register(LoginModificationTask.class, new DeleteLoginModificationTask());

        // add listener for maintenance mode state changes
        spm.register(MaintenanceModeListener.class, new HelpDeskServerShutdownTrigger());

        // backup and recovery additions
        spm.register(BackupTask.class, new ImagesBackupTask());
        // Backup tasks for images, reports, mail templates, triggers and client data are
        // registered unconditionally; the ticket field settings task is added further down only
        // when its plugin is loaded.
        spm.register(BackupTask.class, new ReportsBackupTask());
        spm.register(BackupTask.class, new MailTemplatesBackupTask());
        spm.register(BackupTask.class, new TriggersBackupTask());
        spm.register(BackupTask.class, new ClientBackupTask());
        // Besides the tasks, backup gets a configuration veto and a source of extra information
        // text.
        spm.register(ConfigurationBackupVeto.class, new HelpDeskConfigurationBackupVeto());
        spm.register(BackupAdditionalInformation.class, new HelpDeskBackupAdditionalInformation());

        // data care problem finder implementations
        spm.register(DataCareTask.class, new TicketDataCareTask());
        // Every data care problem finder is registered under DataCareTask, whose API package is
        // exported through the packages attribute of PluginInfo.
        spm.register(DataCareTask.class, new UnreferencedUsersDataCareTask());
        spm.register(DataCareTask.class, new UnreferencedLocationsDataCareTask());
        spm.register(DataCareTask.class, new DeactivatedLocationsDataCareTask());
        spm.register(DataCareTask.class, new DeactivatedUsersDataCareTask());
        spm.register(DataCareTask.class, new DeactivatedCategoriesDataCareTask());

        // register the html file for data care page
        final CombinedFile dataCareHtmlFile = new CombinedFile( "text/html; charset=utf-8" );
        // The resource path is resolved relative to this class's package, so the HTML must sit
        // under server/datacare/html next to it.
        dataCareHtmlFile.add(HelpDeskMaintenanceServerPlugin.class, "server/datacare/html/datacare.html");
        // The combined HTML file is served under the "remotegui" key at the path
        // "datacare/datacare.html".
        spm.register(CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100, "datacare/datacare.html",
                                                                                dataCareHtmlFile));
        // register the html file for ticket formular
        final CombinedFile ticketformHtmlFile = new CombinedFile( "text/html; charset=utf-8" );
        // The ticket form HTML uses the same pattern as the data care page, with its own path
        // "datacare/ticketform.html".
        ticketformHtmlFile.add(HelpDeskMaintenanceServerPlugin.class, "server/datacare/html/ticketform.html");
        spm.register(CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100, "datacare/ticketform.html",
                                                                                 ticketformHtmlFile));

        // add the js files for datacare
        final CombinedFile dataCareJsFile = new CombinedFile( "application/x-javascript; charset=utf-8" );
        // The two scripts are joined into one combined file in the order they are added: app.js
        // first, then datacare.js.
        dataCareJsFile.add(HelpDeskMaintenanceServerPlugin.class, "server/datacare/js/app.js");
        dataCareJsFile.add(HelpDeskMaintenanceServerPlugin.class, "server/datacare/js/datacare.js");
        // Attaches the data care translation bundle to the script file, separate from the
        // plugin-wide MSG bundle.
        dataCareJsFile.addMessages(new I18nMessages( "com.inet.helpdesk.plugins.maintenance.server.datacare.i18n.LanguageResources",
            HelpDeskMaintenanceServerPlugin.class));
        // This registration and the database migration one below both contribute to
        // "maintenance.js" and differ only in their number, 101 here and 102 there.
        spm.register(CombinedFileDescription.class,
                     new CombinedFileDescription( "remotegui", 101, "maintenance.js", dataCareJsFile));

        // register the html file for data base migration page
        final CombinedFile dbMigrationHtmlFile = new CombinedFile( "text/html; charset=utf-8" );
        // Database migration HTML follows the same pattern as the data care page, under
        // "dbmigration/dbmigration.html".
        dbMigrationHtmlFile.add(HelpDeskMaintenanceServerPlugin.class, "server/dbmigration/html/dbmigration.html");
        spm.register(CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100, "dbmigration/dbmigration.html",
                                                                                dbMigrationHtmlFile));

        // add the js files for data base migration
        final CombinedFile dbMigrationJsFile = new CombinedFile( "application/x-javascript; charset=utf-8" );
        // The migration script gets its own translation bundle on the next line, just as the data
        // care script does.
        dbMigrationJsFile.add(HelpDeskMaintenanceServerPlugin.class, "server/dbmigration/js/dbmigration.js");
        dbMigrationJsFile.addMessages(new I18nMessages( "com.inet.helpdesk.plugins.maintenance.server.dbmigration.i18n.LanguageResources",
            HelpDeskMaintenanceServerPlugin.class));
        // Registers the migration script under the same "maintenance.js" name as the data care
        // script, with the number 102.
        spm.register(CombinedFileDescription.class,
                     new CombinedFileDescription( "remotegui", 102, "maintenance.js", dbMigrationJsFile));

        // add the less files to the theme
        if (spm.isPluginLoaded("theme")) {
            // The less sources are registered only when the optional theme plugin is loaded,
            // because ThemeResource belongs to that plugin; getResource resolves the path relative
            // to this class's package.
            spm.register(ThemeResource.class, new ThemeResource("remotegui",
                HelpDeskMaintenanceServerPlugin.class.getResource("server/dbmigration/css/dbmigration.less")));
            spm.register(ThemeResource.class, new ThemeResource("remotegui",
                HelpDeskMaintenanceServerPlugin.class.getResource("server/datacare/css/datacare.less")));
        }
        // add the css files directly to the default theme css file
        CombinedFile cssFile = new CombinedFile("text/css; charset=utf-8");
        // The plain CSS files are added to "defaulttheme.css" whether or not the theme plugin is
        // loaded, so the pages still get their styles without it.
        cssFile.add(HelpDeskMaintenanceServerPlugin.class, "server/dbmigration/css/dbmigration.css");
        cssFile.add(HelpDeskMaintenanceServerPlugin.class, "server/datacare/css/datacare.css");
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 100, "defaulttheme.css",
            cssFile));

        // fieldsettings is an optional dependency; the lambda builds the Executable only when
        // runIfPluginLoaded is given it, and the backup task for ticket field settings is
        // registered only if that plugin is loaded.
        spm.runIfPluginLoaded("fieldsettings", () -> new Executable() {
            @Override
            public void execute() {
                // Register backup task for ticket fields if ticket fields are available
                spm.register(BackupTask.class, new TicketFieldSettingsBackupTask());
            }
        });
    }

    // Nothing to set up here, because every registration is done in registerExtension.
    @Override
    public void init(ServerPluginManager spm) {
        // NOP
    }

    // Nothing to reset; the registered objects hold no state that this class manages.
    @Override
    public void reset() {
        // NOP
    }

    // A restart needs no action from this class.
    @Override
    public void restart() {
        // NOP
    }

}
