/*
 * Connects the reporting engine to the help desk. registerExtension registers the print and viewer
 * servlets, a properties checker and the formula function objects, adds a user prompt service and
 * script when two other plugins are loaded, and stores the plugin in a static field. init patches
 * the current configuration, installs an engine factory built on the help desk ConnectionFactory,
 * and writes the HelpDesk data source from the "HDS" database entry. The static DB_LIST value
 * calls updateDatasource again whenever the database list is set, but only once registerExtension
 * has stored the instance.
 */
package com.inet.helpdesk.plugins.reporting.server;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.ReportRestrictionFunctions;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.ReportingFieldFunctions;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.ReportingImageFunctions;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.ReportingTicketFunctions;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.ReportingUtilitiesFunctions;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.UserDataFunctions;
import com.inet.http.PluginServlet;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderNeverInToC;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.PropertiesChecker;
import com.inet.report.cache.Cache;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.report.plugins.AbstractReportingServerPlugin;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.prefs.BackingStoreException;

import javax.annotation.Nullable;

/**
 * 
 * i-net clear reports support for HelpDesk
 */
@PluginInfo(id = "reporting", //
        dependencies = "helpdesk", //
        optionalDependencies = "remotegui;attachments", //
        internal = "ClearReports.jar;jfreechartCC.jar;jcommon.jar", //
        packages = "com.inet.report;com.inet.font;com.inet.viewer;com.inet.helpdesk.plugins.reporting.server", //
        external = "lib/Merlia.jar;lib/Oranxo.jar;lib/mysql-connector-java.jar", //
        description = "The reporting plugin add printing and statistics.", //
        description_de = "Das Reporting Plugin f\u00fcgt Drucken und Statistik hinzu.", //
        group = "reporting", //
        flags = "core", //
        version = "19.0", //
        icon = "com/inet/helpdesk/plugins/reporting/server/images/report_tab_48.png" //
)
public class ReportingServerPlugin extends AbstractReportingServerPlugin
{
    /**
     * Configuration key holding the formula expander class list; patchUDFconfig reads it split on
     * commas or semicolons and writes it back joined with semicolons.
     */
    public static final String CONFIG_EXPANDER_CLASS_KEY = "formulaExpanderClass";

    /**
     * Stays null until the end of registerExtension, so the DB_LIST hook does nothing for values
     * set before then.
     */
    private static ReportingServerPlugin instance;

    /**
     * Gets hook executed whenever the configuration value has changed.
     */
    private static final ConfigValue<DatabaseConfigInfoList> DB_LIST = new ConfigValue<DatabaseConfigInfoList>( HDConfigKeys.DB_CONFIGS )
    {

        // The new value is handed to super before the update runs, because updateDatasource reads
        // the database list back through DB_LIST.get().
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            // Without this check, a value set before registration would call updateDatasource on a
            // null instance.
            if( instance != null )
            {
                instance.updateDatasource();
            }
        }

    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        super.registerHelp( container );
        // Adds the viewer help set javaviewer.hs from the report plugin help path alongside the
        // help registered by super.
        container.add( new HelpProviderNeverInToC( "com/inet/report/plugins/help", "javaviewer.hs", 4110 )
        {
        }, new String[0] );
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        super.registerExtension( spm );

        // Both servlets and the properties checker are registered before the formula functions,
        // all in one call during registration.
        spm.register( PluginServlet.class, new PrintServlet() );
        spm.register( PluginServlet.class, new ViewerPluginServlet() );
        spm.register( PropertiesChecker.class, new HelpDeskPropertiesChecker() );

        // formula functions
        spm.register( UserDefinedFunction.class, new HelpDeskConnector() );
        // Each function object is registered under UserDefinedFunction, so report formulas can
        // call the functions it provides.
        spm.register( UserDefinedFunction.class, new ReportRestrictionFunctions() );
        spm.register( UserDefinedFunction.class, new ReportingFieldFunctions() );
        spm.register( UserDefinedFunction.class, new ReportingImageFunctions() );
        spm.register( UserDefinedFunction.class, new ReportingTicketFunctions() );
        spm.register( UserDefinedFunction.class, new ReportingUtilitiesFunctions() );
        spm.register( UserDefinedFunction.class, new UserDataFunctions() );
        // remotegui is only an optional dependency and promptdialog is not declared, so both must
        // be checked at runtime before anything that relies on them is registered.
        if( spm.isPluginLoaded( "remotegui" ) && spm.isPluginLoaded( "promptdialog" ) )
        {
            spm.register( ServiceMethod.class, new UserHandler() );
            // Starts an empty JavaScript bundle with UTF-8 charset; the next call adds the user
            // select renderer loaded from the classpath.
            FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
            combinedFile.add(
                     getClass().getResource( "/com/inet/helpdesk/plugins/reporting/client/js/promptuserselectrenderer.js" ) );
            // Attaches the bundle to remotegui's promptdialog-core.js, so the renderer is
            // delivered together with the prompt dialog script.
            spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui",
                                                                                      "promptdialog-core.js",
                                                                                      combinedFile ) );
        }
        // Set last, so the DB_LIST hook can only update the data source after all extensions are
        // registered.
        instance = this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        super.init( spm );
        // Both patch methods skip their work when the current configuration is null.
        ConfigurationManager manager = ConfigurationManager.getInstance();
        Configuration config = manager.getCurrent();
        // The configuration is patched before the engine factory is installed and before the data
        // source is written.
        patchUDFconfig( config );
        patchRemoteSettings( config );
        // replaces the cache and engine by new which supports the help desk connection
        Cache.setEngineFactory(
                                new HdEngineFactory(
                                                     spm.getSingleInstance( ConnectionFactory.class ) ) );
        // Writes the data source once at startup; later changes arrive through the DB_LIST hook.
        updateDatasource();
    }

    /**
     * Check the configuration and remove srv.ServerUtilities from the formula expander classes.
     *
     * @param config configuration of HelpDesk.
     */
    private void patchUDFconfig( Configuration config )
    {
        if( config != null )
        {
            HDLogger.info( "Config to be patched is: " + config );
            // A missing key yields "", which takes the else branch and leaves the configuration
            // untouched.
            String classes = config.get( CONFIG_EXPANDER_CLASS_KEY, "" ).trim();
            boolean changes = false;
            Set<String> classSet;
            if( classes.length() > 0 )
            {
                HDLogger.info( "Current expander classes: " + classes );
                // For example "a.B, srv.ServerUtilities;c.D" splits into three parts, is trimmed
                // to {a.B, srv.ServerUtilities, c.D}, and after the removal below becomes {a.B,
                // c.D} with changes true.
                String[] parts = classes.split( ",|;" );
                // The set drops duplicates and blank parts, and it does not keep the original
                // order of the entries.
                classSet = new HashSet<>( parts.length );
                for( String part : parts )
                {
                    part = part.trim();
                    if( part.length() > 0 )
                    {
                        classSet.add( part );
                    }
                }
                // changes becomes true only when srv.ServerUtilities was present, so the
                // configuration is written only in that case.
                changes |= classSet.remove( "srv.ServerUtilities" );
            }
            else
            {
                HDLogger.info( "Current expander classes: NONE" );
                // Here changes stays false, so an empty list is never written back.
                classSet = new HashSet<>( 1 );
            }
            if( changes )
            {
                // Entries are joined with semicolons in set iteration order, e.g. "a.B;c.D" or
                // "c.D;a.B"; if srv.ServerUtilities was the only entry, an empty string is
                // written.
                StringBuilder buffer = new StringBuilder();
                for( String className : classSet )
                {
                    if( buffer.length() > 0 )
                    {
                        buffer.append( ";" );
                    }
                    buffer.append( className );
                }
                try
                {
                    // If the scope is not writable, the removal is only logged and the stored
                    // value stays as it was.
                    if( ConfigurationManager.isWriteable(config.getScope()) ){
                        HDLogger.info( "Patching expander classes to: " + buffer.toString() );
                        config.put( CONFIG_EXPANDER_CLASS_KEY, buffer.toString() );
                        // flush can throw BackingStoreException, which is logged and not rethrown,
                        // so init continues.
                        config.flush();
                    } else {
                        HDLogger.warn( "Can not patch expander classes, config is not writable!" );
                    }
                }
                catch( BackingStoreException e )
                {
                    HDLogger.error( e );
                }
            }
            else
            {
                HDLogger.info( "Config was not patched" );
            }
        }
    }

    /**
     * Forces reload on every new request, disables the row source cache and sets the cache type to
     * "2". It fills in a stop-after-page of 1000 and a row limit of 50000 only when those keys are
     * absent, so values an administrator has set are kept.
     */
    private void patchRemoteSettings( Configuration config )
    {
        if( config != null )
        {
            // The first three puts overwrite any existing values on every startup when the scope
            // is writable.
            if(  ConfigurationManager.isWriteable(config.getScope()) ){
            config.put( ConfigKey.RELOAD_ON_NEW_REQUEST.getKey(), "true" );
            config.put( ConfigKey.ROWSOURCE_CACHE_ENABLED.getKey(), "false" );
            config.put( ConfigKey.CACHE_TYPE.getKey(), "2" );
            // The null checks keep existing values; only missing keys get the defaults.
            if( config.get( ConfigKey.STOP_AFTER_PAGE.getKey() ) == null )
            {
                config.put( ConfigKey.STOP_AFTER_PAGE.getKey(), "1000" );
            }
            if( config.get( ConfigKey.ROW_LIMIT.getKey() ) == null )
            {
                config.put( ConfigKey.ROW_LIMIT.getKey(), "50000" );
            }
            } else {
                HDLogger.warn( "Config remote interface was not patched: no write access" );
            }
        }
    }

    @Override
    public void reset()
    {
        super.reset();
    }

    @Override
    public void restart()
    {
        super.restart();
    }

    /**
     * <p>
     * Insert the credentials for the helpdesk connection into the data source configuration.
     * </p>
     */
    private void updateDatasource()
    {
        // The data source name and scope are fixed, and the same scope is used for reading,
        // creating and saving.
        String ds_name = "HelpDesk";
        int scope = 4;

        // Without an "HDS" entry, only a warning is logged and no data source is written.
        DatabaseConfigInfo hds = DB_LIST.get().get( "HDS" );

        if( hds == null )
        {
            HDLogger.warn( "ReportingServerPlugin: No connection to DB!" );
            return;
        }

        try
        {
            // The decoded password is later stored in the data source with password saving
            // switched on.
            String password = hds.getDecodedPassword();
            String databaseclass = "";
            String driverclass = hds.getDriverClassName();

            // set specific Database driver
            switch( hds.getDriver() )
            {
                // The report database class follows the driver: inetora maps to Oracle, mysql to
                // MySQL, and every other driver to SQL Server.
                case inetora :
                    databaseclass = "com.inet.report.DatabaseOracle";
                    break;
                case mysql :
                    databaseclass = "com.inet.report.DatabaseMysql";
                    break;
                default :
                    databaseclass = "com.inet.report.DatabaseSqlServer";
                    break;
            }

            // config stays null when the scope is not readable, or when no data source exists and
            // the scope is not writable.
            DataSourceConfiguration config = null;
            // get currently used DS config
            if( DataSourceConfigurationManager.isReadable( scope ) )
            {
                // An existing HelpDesk data source is reused, and the setters below overwrite its
                // fields.
                config = DataSourceConfigurationManager.getDataSourceConfiguration( ds_name, scope );

                // no datasource with the configured name in this configuration available, create a new one
                if( config == null )
                {
                    if( DataSourceConfigurationManager.isWriteable( scope ) )
                    {
                        config = DataSourceConfigurationManager.createDataSourceConfiguration( ds_name, scope );
                    }
                }
            }
            if( !DataSourceConfigurationManager.isWriteable( scope ) )
            {
                HDLogger.warn(
                               "Could not patch the HelpDesk datasource: no write access. If you want to use the i-net Designer, you have to edit the HelpDesk datasource manually." );
            }
            else
            {
                // Credentials, database class and driver class are rewritten on every call.
                config.setPassword( password );
                config.setSavePassword( true );
                config.setDatabaseClassname( databaseclass );
                config.setUser( hds.getUser() );
                config.setDriverClassname( driverclass );
                // With a custom URL, that URL is used as it stands and the host, port and database
                // properties are left unchanged.
                if( hds.getCustomUrl() == null )
                {
                    config.addProperty( "host", hds.getHost() );
                    String port_instance = hds.getPort();
                    try
                    {
                        // Numeric ports go to the port property: "1433" gives port 1433 with an
                        // empty instance. Anything else, such as "SQLEXPRESS" or null, throws and
                        // is stored as the instance with an empty port.
                        Integer.valueOf( port_instance );
                        config.addProperty( "port", port_instance );
                        config.addProperty( "instance", "" );
                    }
                    catch( Exception e )
                    {
                        config.addProperty( "port", "" );
                        config.addProperty( "instance", port_instance );
                    }
                    // The help desk catalog is stored in the database property, and the catalog
                    // property is left empty.
                    config.addProperty( "catalog", "" );
                    config.addProperty( "database", hds.getCatalog() );

                    switch( hds.getDriver() )
                    {
                        case inetora :
                            // Oracle gets a bare jdbc:inetora URL plus the sid property.
                            config.setUrl( "jdbc:inetora" );
                            config.addProperty( "sid", hds.getSid() );
                            break;
                        case mysql :
                            // The placeholders are filled from the host, port and database
                            // properties; serverTimezone gets the JVM default zone ID, e.g.
                            // "Europe/Berlin".
                            config.setUrl( "jdbc:mysql://{host}:{port}/{database}" );
                            config.addProperty( "serverTimezone", TimeZone.getDefault().getID() );
                            break;
                        default :
                            // Every other driver uses jdbc:inetdae7 with the host, port and
                            // instance properties.
                            config.setUrl( "jdbc:inetdae7" );
                            break;
                    }

                }
                else
                {
                    config.setUrl( hds.getCustomUrl() );
                }
                // Saved to the same scope it was read from or created in.
                config.save( scope );
            }
        }
        catch( Exception e )
        {
            // Any failure is logged and swallowed, so neither init nor a configuration change
            // fails because of it.
            HDLogger.error( e );
        }
    }

}
