/*
 * Hooks the reporting plugin into the server plugin manager in two phases. registerExtension
 * registers the print servlet, the properties checker, the formula functions, the attachment
 * permission checker, the prompt-dialog service methods and client files, and the ad hoc data
 * views, then stores itself in the static instance. init, called afterwards, patches the current
 * configuration, installs the report engine factory, writes the "HelpDesk" data source from the
 * "HDS" database entry and overrides the group-members data view defaults. Once instance is set,
 * every new value of the database configuration goes through DB_LIST and rebuilds the data source
 * again.
 */
package com.inet.helpdesk.plugins.reporting.server;

import com.inet.classloader.I18nMessages;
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
import com.inet.helpdesk.core.reporting.server.datasource.TicketDataSourceConfiguration;
import com.inet.helpdesk.core.reporting.server.dataview.DataView_Actions;
import com.inet.helpdesk.core.reporting.server.dataview.DataView_ITIL_Links;
import com.inet.helpdesk.core.reporting.server.dataview.DataView_Tickets_Abrechnung;
import com.inet.helpdesk.core.reporting.server.dataview.DataView_Tickets_Eskalationen;
import com.inet.helpdesk.core.reporting.server.dataview.DataView_Tickets_all;
import com.inet.helpdesk.core.reporting.server.dataview.DataView_Tickets_closed;
import com.inet.helpdesk.core.reporting.server.dataview.DataView_Tickets_deleted;
import com.inet.helpdesk.core.reporting.server.dataview.DataView_Tickets_inquiries;
import com.inet.helpdesk.core.reporting.server.dataview.DataView_Tickets_open;
import com.inet.helpdesk.plugins.reporting.server.adhoc.DataView_Locations;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.ReportRestrictionFunctions;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.ReportingFieldFunctions;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.ReportingImageFunctions;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.ReportingTicketFunctions;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.ReportingUtilitiesFunctions;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.TextAccess;
import com.inet.helpdesk.plugins.reporting.server.userfunctions.UserDataFunctions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.PluginServlet;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.DatabaseMariaDB;
import com.inet.report.DatabaseMysql;
import com.inet.report.DatabaseOracle;
import com.inet.report.DatabaseSqlServer;
import com.inet.report.PropertiesChecker;
import com.inet.helpdesk.core.reporting.HDReporting;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.dataview.user.DataView_GroupMembers;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.SortOrder;
import com.inet.report.adhoc.server.api.renderer.table.TableColumnData;
import com.inet.report.cache.Cache;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.theme.server.ThemeResource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.prefs.BackingStoreException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registers all relevant class for the reporting plugin.
 */
public class ReportingServerPluginRegistration
{
  /**
   * Config key of the formula expander classes.
   */
  public static final String CONFIG_EXPANDER_CLASS_KEY = "formulaExpanderClass";

  /**
   * Null until the end of registerExtension, so DB_LIST refreshes the data source only after
   * registration has completed.
   */
  private static ReportingServerPluginRegistration instance;

  /**
   * Access to the messages of the client
   */
  public static final I18nMessages CLIENT_MSG =
                               new I18nMessages( "com.inet.helpdesk.plugins.reporting.client.i18n.LanguageResources",
                                                 ReportingServerPluginRegistration.class );

  /**
   * Config value for the list of database configurations whose setter is overridden so that a
   * changed database setup is pushed into the report data source at once.
   */
  private static final ConfigValue<DatabaseConfigInfoList> DB_LIST = new ConfigValue<DatabaseConfigInfoList>( HDConfigKeys.DB_CONFIGS )
  {
    @Override
    protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
    {
      // The new value is stored first, because updateDatasource reads it back through
      // DB_LIST.get().
      super.setValue( strValue );
      // Values set before registerExtension has run are stored but trigger no data source update.
      if( instance != null )
      {
        instance.updateDatasource();
      }
    }
  };

  /**
   * Registers the servlets, the {@link UserDefinedFunction}s for HelpDesk, the service methods and the data views.
   *
   * @param spm the {@link ServerPluginManager} to register the extensions at
   */
  public void registerExtension( @Nonnull ServerPluginManager spm )
  {

    // The "lang" dependency with this plugin's class loader is added only when a "reporting"
    // plugin description exists; a null description is silently skipped.
    ServerPluginDescription pluginDescription = spm.getPluginDescription( "reporting" );
    if( pluginDescription != null )
    {
      pluginDescription.addDependency( "lang", this.getClass().getClassLoader() );
    }
    // Default resource name for report language texts, under the same "lang" prefix as the
    // dependency added above.
    ConfigKey.LANGUAGE_RESOURCE.setDefault( "lang.ReportLang" );

    spm.register( PluginServlet.class, new PrintServlet() );
    spm.register( PropertiesChecker.class, new HelpDeskPropertiesChecker() );

    //udf functions
    spm.register( UserDefinedFunction.class, new HelpDeskConnector() );
    spm.register( UserDefinedFunction.class, new ReportRestrictionFunctions() );
    spm.register( UserDefinedFunction.class, new ReportingFieldFunctions() );
    spm.register( UserDefinedFunction.class, new ReportingImageFunctions() );
    spm.register( UserDefinedFunction.class, new ReportingTicketFunctions() );
    spm.register( UserDefinedFunction.class, new ReportingUtilitiesFunctions() );
    spm.register( UserDefinedFunction.class, new UserDataFunctions() );
    spm.register( UserDefinedFunction.class, new TextAccess() );
    // Registered as a URL permission checker so that attachment requests pass through
    // AttachmentPermissionChecker.
    spm.register( PluginPermissionChecker.class, new AttachmentPermissionChecker() );

    // The prompt-dialog service methods and client files need the "remotegui" plugin, and the
    // inner block runs only if "promptdialog" is loaded as well.
    if( spm.isPluginLoaded( "remotegui" ) )
    {
      spm.runIfPluginLoaded( "promptdialog", () -> new Executable()
      {
        @Override
        public void execute()
        {
          spm.register( ServiceMethod.class, new UserHandler() );
          spm.register( ServiceMethod.class, new UserHandlerDetails() );

          // The user-select renderer script and the client message texts are combined into one
          // JavaScript resource, registered under the name "promptdialog-core.js" for "remotegui".
          FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
          combinedFile.add( this.getClass().getResource( "/com/inet/helpdesk/plugins/reporting/client/js/promptuserselectrenderer.js" ) );
          combinedFile.addMessages( CLIENT_MSG );
          spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "promptdialog-core.js", combinedFile ) );

          combinedFile = new FileCombiner.CombinedFile( "text/css; charset=utf-8" );
          // The CSS resource is registered with priority 200 while still empty; its content is
          // added to this same CombinedFile instance on the next statement.
          spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 200, "defaulttheme.css", combinedFile ) );

          combinedFile.add( this.getClass().getResource( "/com/inet/helpdesk/plugins/reporting/client/css/defaulttheme.css" ) );

          // The LESS file for the user selection is registered for "remotegui" with priority 200
          // only when the "theme" plugin is loaded.
          spm.runIfPluginLoaded( "theme", () -> new Executable()
          {
            @Override
            public void execute()
            {
              spm.register( ThemeResource.class, new ThemeResource( 200,
                                                                    "remotegui",
                                                                    this.getClass().getClassLoader()
                                                                                        .getResource(
                                                                                              "com/inet/helpdesk/plugins/reporting/client/css/promptuserselect.less" ) ) );
            }
          } );
        }
      } );
    }

    // The ten ticket, ITIL link, action and location templates are offered as ad hoc data views
    // only when the "adhoc" plugin is loaded.
    spm.runIfPluginLoaded( "adhoc", () -> new Executable()
    {
      @Override
      public void execute()
      {
        spm.register( TemplateDataViewDefaults.class, new DataView_Tickets_closed() );
        spm.register( TemplateDataViewDefaults.class, new DataView_Tickets_open() );
        spm.register( TemplateDataViewDefaults.class, new DataView_Tickets_inquiries() );
        spm.register( TemplateDataViewDefaults.class, new DataView_Tickets_all() );
        spm.register( TemplateDataViewDefaults.class, new DataView_Tickets_deleted() );
        spm.register( TemplateDataViewDefaults.class, new DataView_Tickets_Abrechnung() );
        spm.register( TemplateDataViewDefaults.class, new DataView_Tickets_Eskalationen() );
        spm.register( TemplateDataViewDefaults.class, new DataView_ITIL_Links() );
        spm.register( TemplateDataViewDefaults.class, new DataView_Actions() );
        spm.register( TemplateDataViewDefaults.class, new DataView_Locations() );
      }
    } );

    // Set last, so the DB_LIST callback cannot run updateDatasource on a half-registered plugin.
    instance = this;
  }

  /**
   * Patches the config, initializes the database access and updates the data sources.
   *
   * @param spm the {@link ServerPluginManager} of the plugin
   */
  public void init( @Nonnull ServerPluginManager spm )
  {
    // The patch methods below check for a null configuration and skip their work in that case.
    ConfigurationManager manager = ConfigurationManager.getInstance();
    Configuration config = manager.getCurrent();

    patchUDFconfig( config );
    patchRemoteSettings( config );

    /* initialize database access */
    Cache.setEngineFactory( new HdEngineFactory(spm.getSingleInstance( ConnectionFactory.class ) ) );
    
    // Builds the report data sources from the configuration already loaded; later changes arrive
    // through the DB_LIST setter.
    updateDatasource();

    // Runs after registerExtension, so the "group_members" template registered by the ad hoc
    // plugin can be looked up.
    patchDataViewDefaults();
  }

  /**
   * Removes the expander class 'srv.ServerUtilities' from the configured formula expander classes.
   */
  @SuppressWarnings("deprecation")
  private void patchUDFconfig( Configuration config )
  {
    if( config != null )
    {
      HDLogger.info( "Config to be patched is: " + config );
      // Example: "a.B; srv.ServerUtilities ,c.D" is trimmed and split into {a.B,
      // srv.ServerUtilities, c.D}, srv.ServerUtilities is removed, and "a.B;c.D" is written back.
      String classes = config.get( CONFIG_EXPANDER_CLASS_KEY, "" ).trim();
      boolean changes = false;
      Set<String> classSet;
      if( classes.length() > 0 )
      {
        HDLogger.info( "Current expander classes: " + classes );
        // Either comma or semicolon counts as a separator; empty segments such as those from ";;"
        // are dropped by the length check below.
        String[] parts = classes.split( ",|;" );
        classSet = new HashSet<>( parts.length );
        for( String part : parts )
        {
          part = part.trim();
          if( part.length() > 0 )
          {
            classSet.add( part );
          }
        }
        // changes becomes true only if the set actually contained srv.ServerUtilities, so
        // duplicates or mixed separators alone never cause a rewrite.
        changes |= classSet.remove( "srv.ServerUtilities" );
      }
      else
      {
        HDLogger.info( "Current expander classes: NONE" );
        // With no classes configured there is nothing to remove, so changes stays false and the
        // config is left as it is.
        classSet = new HashSet<>( 1 );
      }
      if( changes )
      {
        // Rebuilds the value joined by ";" in HashSet iteration order, so the original order is
        // not kept; if srv.ServerUtilities was the only entry, an empty string is written.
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
          // Writes and flushes only when the configuration scope is writable; a
          // BackingStoreException from flush is logged and not rethrown.
          if( ConfigurationManager.isWriteable( config.getScope() ) )
          {
            HDLogger.info( "Patching expander classes to: " + buffer.toString() );
            config.put( CONFIG_EXPANDER_CLASS_KEY, buffer.toString() );
            config.flush();
          }
          else
          {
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
   * update common config for remote gui.
   */
  private void patchRemoteSettings( Configuration config )
  {
    if( config != null )
    {
      // Reload on new request, disabled row source cache and cache type "2" are overwritten on
      // every init, while the page and row limits below are set only when missing.
      if( ConfigurationManager.isWriteable( config.getScope() ) )
      {
        config.put( ConfigKey.RELOAD_ON_NEW_REQUEST.getKey(), "true" );
        config.put( ConfigKey.ROWSOURCE_CACHE_ENABLED.getKey(), "false" );
        config.put( ConfigKey.CACHE_TYPE.getKey(), "2" );

        // limit pages and rows if not yet configured
        if( config.get( ConfigKey.STOP_AFTER_PAGE.getKey() ) == null )
        {
          config.put( ConfigKey.STOP_AFTER_PAGE.getKey(), "1000" );
        }
        if( config.get( ConfigKey.ROW_LIMIT.getKey() ) == null )
        {
          config.put( ConfigKey.ROW_LIMIT.getKey(), "50000" );
        }
      }
      else
      {
        HDLogger.warn( "Config remote interface was not patched: no write access" );
      }
    }
  }

  /**
   * Creates or refreshes the "HelpDesk" report data source from the "HDS" database entry, and the
   * "HelpDeskTickets" source when ad hoc is loaded; it is called from init and from the DB_LIST
   * setter. Any exception is logged and not propagated to the caller.
   */
  private void updateDatasource()
  {
    String ds_name = "HelpDesk";
    //patch current datasource
    DatabaseConfigInfo hds = DB_LIST.get().get( "HDS" );
    if( hds == null )
    {
      HDLogger.warn( "ReportingServerPlugin: No connection to DB!" );
      return;
    }

    try
    {
      // The password is decoded here and stored in the data source with setSavePassword(true).
      String password = hds.getDecodedPassword();
      String databaseclass = "";
      String driverclass = hds.getDriverClassName();

      // Maps the help desk driver to the report engine's database class; any other driver leaves
      // the class name null.
      switch( hds.getDriver() )
      {
        case inetora:
          databaseclass = DatabaseOracle.class.getName();
          break;
        case mysql:
          databaseclass = DatabaseMysql.class.getName();
          break;
        case mariadb:
          databaseclass = DatabaseMariaDB.class.getName();
          break;
        case inetdae7:
          databaseclass = DatabaseSqlServer.class.getName();
          break;
        default:
          databaseclass = null;
          break;
      }

      // The same name and type argument are used for lookup and creation, so an existing
      // configuration is updated in place instead of being duplicated.
      DataSourceConfiguration config = DataSourceConfigurationManager.getDataSourceConfiguration( ds_name,
                                                                                                  4 );
      if( config == null )
      {
        config = DataSourceConfigurationManager.createDataSourceConfiguration( ds_name,
                                                                               4 );
      }
      config.setPassword( password );
      config.setSavePassword( true );
      config.setDatabaseClassname( databaseclass );
      config.setUser( hds.getUser() );
      config.setDriverClassname( driverclass );

      // Host, port, instance and database properties are set only without a custom URL; a custom
      // URL is taken as given and no connection properties are added.
      if( hds.getCustomUrl() == null )
      {
        config.addProperty( "host", hds.getHost() );

        String port_instance = hds.getPort();
        // A numeric port is used as port, otherwise the text is taken as an instance name: "1433"
        // gives port "1433" and instance "", while "SQLEXPRESS" gives port "" and instance
        // "SQLEXPRESS".
        try
        {
          Integer.valueOf( port_instance );
          // port is number
          config.addProperty( "port", port_instance );
          config.addProperty( "instance", "" );
        }
        catch( Exception e )
        {
          // port is text
          config.addProperty( "port", "" );
          config.addProperty( "instance", port_instance );
        }
        config.addProperty( "catalog", "" );
        config.addProperty( "database", hds.getCatalog() );

        // The {host}, {port} and {database} placeholders in the URL refer to the properties set
        // above; MySQL and MariaDB also get the JVM's default time zone ID as serverTimezone, and
        // every other driver falls to jdbc:inetdae7.
        switch( hds.getDriver() )
        {
          case inetora:
            config.setUrl( "jdbc:inetora" );
            config.addProperty( "sid", hds.getSid() );
            break;
          case mysql:
            config.setUrl( "jdbc:mysql://{host}:{port}/{database}" );
            config.addProperty( "serverTimezone", TimeZone.getDefault().getID() );
            break;
          case mariadb:
            config.setUrl( "jdbc:mariadb://{host}:{port}/{database}" );
            config.addProperty( "serverTimezone", TimeZone.getDefault().getID() );
            break;
          default:
            config.setUrl( "jdbc:inetdae7" );
            break;
        }
      }
      else
      {
        config.setUrl( hds.getCustomUrl() );
      }
      config.save();

      // The ticket source holds no connection settings of its own, only
      // TicketDataSourceConfiguration as its database class.
      if( ServerPluginManager.getInstance().isPluginLoaded( "adhoc" ) )
      {
        DataSourceConfiguration ticketSource = DataSourceConfigurationManager.getDataSourceConfiguration( "HelpDeskTickets",
                                                                                                          4 );
        if( ticketSource == null )
        {
          ticketSource = DataSourceConfigurationManager.createDataSourceConfiguration( "HelpDeskTickets",
                                                                                       4 );
        }
        ticketSource.setDatabaseClassname( TicketDataSourceConfiguration.class.getName() );
        ticketSource.save();
      }
    }
    catch( Exception e )
    {
      HDLogger.error( e );
    }
  }

  /**
   * Replaces the defaults of the ad hoc "group_members" view; the looked-up instance is cast to
   * DataView_GroupMembers, so a template of another class under that name would fail with a
   * ClassCastException.
   */
  private void patchDataViewDefaults()
  {
    ServerPluginManager.getInstance().runIfPluginLoaded( "adhoc", () -> new Executable()
    {
      @Override
      public void execute()
      {
        DataView_GroupMembers view_usergroups = (DataView_GroupMembers)ServerPluginManager.getInstance().getSingleInstanceByName( TemplateDataViewDefaults.class,
                                                                                                           "group_members",
                                                                                                           false );
        view_usergroups.setOverriddenGetFunction( key -> {
          if( key == TemplateDataViewDefaults.TABLE_COLUMNS )
          {
            // The user name column is always present, and location and room are added only if
            // those user fields are visible; with both visible the view shows three columns.
            List<TableColumnData> list = new ArrayList<>();
            list.add( new TableColumnData( "UserAdhoc.username" ) );
            if( HDReporting.userFieldIsVisible( HDUsersAndGroups.FIELD_LOCATION_ID ) )
            {
              list.add( new TableColumnData( "UserAdhoc." + HDUsersAndGroups.FIELD_LOCATION_ID.getKey() ) );
            }
            if( HDReporting.userFieldIsVisible( HDUsersAndGroups.FIELD_ROOM ) )
            {
              list.add( new TableColumnData( "UserAdhoc." + HDUsersAndGroups.FIELD_ROOM.getKey() ) );
            }
            return list.toArray( new TableColumnData[list.size()] );
          }
          if( key == TemplateDataViewDefaults.TABLE_GROUPS )
          {
            // Rows are grouped by user group name in ascending order.
            return new GroupData[]{ new GroupData( "UserGroups.usergroupname", SortOrder.ASCENDING ) };
          }
          if( key == TemplateDataViewDefaults.FILTER_DEFINITION )
          {
            // The default filter keeps only groups whose type equals the display name of the
            // resource group type.
            return new DataFilter( List.of( List.of( new DataFilter.DataFilterEntry( "UserGroups.grouptype",
                                                                                                DataFilter.Operation.equals,
                                                                                                HDUsersAndGroups.GROUPTYPEDEF_RESOURCE.getDisplayName(),
                                                                                                null ) ) ) );
          }
          // Every key other than columns, groups and filter yields null.
          return null;
        } );
      }
    } );
  }

}
