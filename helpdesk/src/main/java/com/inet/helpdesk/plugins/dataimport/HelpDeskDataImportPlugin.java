/*
 * Plugin entry point that wires the data import feature into the server through registerExtension.
 * It registers the module description, the page servlet, and a combined JavaScript bundle and CSS
 * bundle for the remote GUI. Further parts are added only when optional plugins are loaded: a
 * theme resource, a backup task and data care tasks. The static logger, message bundles and
 * MODULE_PATH are shared with the other classes of the plugin. The init, reset and restart methods
 * are empty, so all setup happens during registration.
 */
package com.inet.helpdesk.plugins.dataimport;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.helpdesk.plugins.dataimport.server.backup.DataImportBackupTask;
import com.inet.helpdesk.plugins.dataimport.server.datacare.DeviceImportDataCareTask;
import com.inet.helpdesk.plugins.dataimport.server.datacare.UserImportDataCareTask;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCareTask;
import com.inet.http.PluginServlet;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.remote.gui.IModule;
import com.inet.theme.server.ThemeResource;

import java.net.URL;

/**
 * Plugin definition class
 */
@PluginInfo(id = "dataimport",
        packages = "com.inet.helpdesk.plugins.dataimport",
        group = "administration",
        dependencies = "remotegui;helpdesk",
        optionalDependencies = "help;theme;maintenance;maintenance.helpdesk;inventory;fieldsettings",
        version = "26.4.321",
        icon = "com/inet/helpdesk/plugins/dataimport/resources/img/dataimport_48.png")
public class HelpDeskDataImportPlugin implements ServerPlugin {

    /**
     * Logger of this plugin. Can be used to log messages.
     */
    public static final Logger LOGGER = LogManager.getLogger( "Data Import" );

    /**
     * I18n messages for the client side of this plugin
     */
    public static final I18nMessages MSG_CLIENT =
            new I18nMessages( "com.inet.helpdesk.plugins.dataimport.resources.i18n.LanguageResources", HelpDeskDataImportPlugin.class );

    /**
     * I18n messages for this plugin
     */
    public static final I18nMessages MSG =
            new I18nMessages( "com.inet.helpdesk.plugins.dataimport.i18n.LanguageResources", HelpDeskDataImportPlugin.class );

    /**
     * Path of the data import module
     */
    public static final String MODULE_PATH = "/dataimport";

    /**
     * Registers the help of the data import, visible with the configuration permission.
     *
     * @param helpProviders the help providers object to register help resources
     */
    @Override
    public void registerHelp( HelpProviderContainer helpProviders ) {
        // The help is gated by the same "configuration" permission the module requires, so it is
        // shown to the users who can open the module.
        helpProviders.add( new HelpProviderImpl( "dataimport", 1200, Permission.valueOfExistingOrCreate( "configuration" ) ) {} );
    }

    /**
     * Register additional server side extensions.
     *
     * @param serverPluginManager server plugin manager
     */
    @Override
    @SuppressWarnings("resource")
    public void registerExtension( ServerPluginManager serverPluginManager ) {
        // The module description and the servlet are registered together; both use MODULE_PATH, so
        // the module entry and the served page share one path.
        serverPluginManager.register( IModule.class, new HelpDeskDataImportModule() );
        serverPluginManager.register( PluginServlet.class, new HelpDeskDataImportAngularApplicationServlet() );

        // All script files below are merged into one resource named "dataimport.js", which is the
        // script the servlet's page adds to its metadata.
        final FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
        combinedFile.add( getClass(), "/com/inet/helpdesk/plugins/dataimport/resources/js/actionsBar.directive.js" );
        combinedFile.add( getClass(), "/com/inet/helpdesk/plugins/dataimport/resources/js/checkbox.directive.js" );
        combinedFile.add( getClass(), "/com/inet/helpdesk/plugins/dataimport/resources/js/filtereablevalueselection.directive.js" );
        combinedFile.add( getClass(), "/com/inet/helpdesk/plugins/dataimport/resources/js/importjob.directive.js" );
        combinedFile.add( getClass(), "/com/inet/helpdesk/plugins/dataimport/resources/js/itemRenderer.directive.js" );
        combinedFile.add( getClass(), "/com/inet/helpdesk/plugins/dataimport/resources/js/controller.js" );
        combinedFile.add( getClass(), "/com/inet/helpdesk/plugins/dataimport/resources/js/importfactory.js" );
        combinedFile.add( getClass(), "/com/inet/helpdesk/plugins/dataimport/resources/js/userDataImport.directive.js" );
        // The device import directive is bundled only when the inventory plugin is loaded,
        // matching the rule below that registers the device data care task only with inventory
        // present.
        serverPluginManager.runIfPluginLoaded( "inventory", () -> {
            combinedFile.add( getClass(), "/com/inet/helpdesk/plugins/dataimport/resources/js/deviceDataImport.directive.js" );
        } );
        // Client-side strings come from MSG_CLIENT and are shipped inside the same script,
        // separate from the server-side MSG bundle.
        combinedFile.addMessages( MSG_CLIENT );
        // The bundle is registered for the "remotegui" plugin with the value 100, under the name
        // the servlet requests.
        serverPluginManager.register( CombinedFileDescription.class,
                new CombinedFileDescription( "remotegui", 100, "dataimport.js", combinedFile ) );

        // The stylesheet bundle is registered under "defaulttheme.css" for remotegui before its
        // one file is added to the same CombinedFile object.
        final FileCombiner.CombinedFile cssFile = new FileCombiner.CombinedFile( "text/css; charset=utf-8" );
        serverPluginManager.register( CombinedFileDescription.class,
                new CombinedFileDescription( "remotegui", 100, "defaulttheme.css", cssFile ) );
        cssFile.add( getClass(), "/com/inet/helpdesk/plugins/dataimport/resources/css/dataimport.css" );
        // When the theme plugin is present, the LESS source is also registered as a theme resource
        // for remotegui, alongside the plain CSS added above.
        if( serverPluginManager.isPluginLoaded( "theme" ) ) {
            URL cssFileLess = getClass().getResource( "/com/inet/helpdesk/plugins/dataimport/resources/css/dataimport.less" );
            // register css file to theme plugin:
            serverPluginManager.register( ThemeResource.class, new ThemeResource( "remotegui", cssFileLess ) );
        }
        // A backup task is registered only if the maintenance plugin, which owns the BackupTask
        // interface, is loaded.
        if( serverPluginManager.isPluginLoaded( "maintenance" ) ) {
            serverPluginManager.register( BackupTask.class, new DataImportBackupTask() );
        }
        // User data care needs maintenance.helpdesk; device data care also needs inventory, so
        // without inventory only the user task is registered.
        if( serverPluginManager.isPluginLoaded( "maintenance.helpdesk" ) ) {
            serverPluginManager.register( DataCareTask.class, new UserImportDataCareTask() );
            if( serverPluginManager.isPluginLoaded( "inventory" ) ) {
                serverPluginManager.register( DataCareTask.class, new DeviceImportDataCareTask() );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager serverPluginManager ) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {

    }

}
