/*
 * Runs a one-shot database migration on a background daemon thread and publishes its progress.
 * startMigration enters maintenance mode and collects each plugin's database structure
 * description. It hands source, target and plugin structures to the update backdoor, then rewrites
 * the stored database config list so the target becomes the "HDS" entry. Finally it marks the
 * plugin structures changed, restarts all server nodes and ends maintenance mode. Progress and
 * outcome are published by replacing the volatile status object, which callers poll through
 * getStatus. getPluginStructures reads each plugin's structure file through the loaded plugin's
 * class or straight from its archive, and keeps only providers that yield a stream.
 */
package com.inet.helpdesk.plugins.maintenance.server.dbmigration.runner;

import com.inet.config.Configuration;
import com.inet.config.internal.NodeRestarter;
import com.inet.dbupdater.UpdaterEvent;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.DBUpdateBackdoor;
import com.inet.helpdesk.core.utils.DatabaseVersionChecker;
import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.helpdesk.plugins.maintenance.server.dbmigration.data.MigrateDbSettings;
import com.inet.lib.io.SupplierWithIOException;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.api.MaintenanceHelper;
import com.inet.persistence.MaintenanceMode;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ArchiveFile;
import com.inet.plugin.fs.ResourceFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;

/**
 * Actual database migration runner. Migrates the database by updating configs and moving data to a new database.
 */
public class DbMigrationRunner {

   /**
    * Shared runner returned by getInstance; the constructor is package-private, so only code in
    * this package can create further instances.
    */
   private static final DbMigrationRunner INSTANCE = new DbMigrationRunner();

   /**
    * Thread of the current or last migration, null before the first start; volatile so isRunning
    * on another thread sees the newest thread.
    */
   private volatile Thread runner;

   /**
    * Each update swaps in a new status object instead of mutating the old one, so a poller always
    * reads one consistent snapshot.
    */
   private volatile DbMigrationStatus status = new DbMigrationStatus();

   /**
    * Relative path, resolved against the plugin entry point's package both in the archive and
    * through the class loader.
    */
   private static final String DATASTRUCTURE_PATH = "setup/databasestructure.xml";


   DbMigrationRunner() {
   }

   /**
    * Get the instance of the DbMigrationRunner.
    *
    * @return DbMigrationRunner
    */
   public static DbMigrationRunner getInstance() {
      return INSTANCE;
   }

   /**
    * Checks if a DbMigrationRunner is currently running.
    *
    * @return boolean
    */
   public boolean isRunning() {
      // A finished thread stays referenced but is no longer alive, so a new migration may start
      // after success or failure.
      return runner != null && runner.isAlive();
   }


   /**
    * Get the current DbMigrationStatus.
    *
    * @return DbMigrationStatus
    */
   public DbMigrationStatus getStatus() {
      return status;
   }

   /**
    * Starts the migration of the database.
    *
    * @param sourceInfo config of the source database
    * @param targetInfo config of the target database
    * @param systemUser username
    * @param systemPassword password
    * @param targetDB selected target db
    */
   public synchronized void startMigration( final DatabaseConfigInfo sourceInfo, final DatabaseConfigInfo targetInfo,
                               final String systemUser, final String systemPassword, final MigrateDbSettings targetDB ) {
      // Together with synchronized, this stops two concurrent calls from starting two threads; a
      // call during a running migration is ignored and leaves the status untouched.
      if( isRunning() ) {
         return;
      }
      // Set before the thread starts, so a poll right after this call already reports a running
      // migration.
      status = new DbMigrationStatus( true, false, null,
                                      HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dbMigration.progress.serverstopping" ), 100, targetDB );
      Runnable runnable = new Runnable()
      {

         @Override
         public void run() {
            try {
               ServerPluginManager spm = ServerPluginManager.getInstance();

               //start maintenance mode
               MaintenanceMode.start();
               status = new DbMigrationStatus( true, false, null,
                                               HelpDeskMaintenanceServerPlugin.MSG.getMsg( "dbMigration.progress.updatestarting" ), 100, targetDB );
               DBUpdateBackdoor database = spm.getSingleInstance( DBUpdateBackdoor.class );
               Map<String, SupplierWithIOException<InputStream>> pluginStructures = getPluginStructures();
               database.migrateDB( sourceInfo, targetInfo, systemUser, systemPassword, ( UpdaterEvent e ) -> {
                  // The double cast avoids integer division, which would yield 0 until the last
                  // job; for job 3 of 8, 3.0 / 8 * 100 = 37.5 floors to 37.
                  int progress = (int)Math.floor( (double)e.getCurrentJob() / e.getJobCount() * 100 );
                  status = new DbMigrationStatus( true, false, null, e, progress, targetDB );
               }, new ArrayList<>( pluginStructures.values() ) );
               // Marked finished once migrateDB returns, although the config rewrite and restart
               // still follow; a failure there replaces this with an error status.
               status = new DbMigrationStatus( false, true, null, (String)null, 0, targetDB );

               Configuration configuration = MaintenanceHelper.getCurrentConfiguration();
               String list = configuration.get( HDConfigKeys.DB_CONFIGS.getKey(), HDConfigKeys.DB_CONFIGS.getDefault() );
               DatabaseConfigInfoList configs = new Json().fromJson( list, DatabaseConfigInfoList.class );
               // The entry stored under "HDS" is replaced by the target config, whose own name is
               // overwritten to "HDS" on the caller's object.
               DatabaseConfigInfo hdsConfig = configs.get( "HDS" );
               if( hdsConfig != null ) {
                  configs.remove( hdsConfig );
               }
               targetInfo.setDbName( "HDS" );
               configs.add( targetInfo );
               configuration.put( HDConfigKeys.DB_CONFIGS.getKey(), new Json().toJson( configs ) );

               DatabaseVersionChecker checker = new DatabaseVersionChecker();
               // Each collected plugin is marked with its id and stream supplier, so the supplier
               // is opened again here after the migration.
               pluginStructures.entrySet().forEach( e -> checker.markDatabaseStructureChanged( e.getKey(), e.getValue() ) );

               //restart the nodes and stop maintenance mode
               NodeRestarter.restartAllServerNodes();
               MaintenanceMode.finish();
            } catch( Throwable e ) {
               // Any failure, errors included, ends as neither running nor finished, with a
               // user-friendly message for the frontend.
               HelpDeskMaintenanceServerPlugin.LOGGER.error( e );
               status = new DbMigrationStatus( false, false, StringFunctions.getUserFriendlyErrorMessage( e ), (String)null, 0, targetDB );
            }
         }
      };
      runner = new Thread( runnable );
      runner.setName( "DB-Migration" );
      // Daemon, so a migration in progress does not keep the JVM alive on shutdown.
      runner.setDaemon( true );
      runner.start();
   }

   /**
    * Search for the database migration data for all plugins.
    *
    * @return Map with plugin id as key and an stream provider to get the stream of the database structure within the plugin.
    */
   private Map<String, SupplierWithIOException<InputStream>> getPluginStructures() {
      ServerPluginManager spm = ServerPluginManager.getInstance();
      String coreID = spm.getCorePluginId();
      ServerPluginDescription coreDesc = spm.getPluginDescription( coreID );
      // Insertion order follows getAvailablePlugins, so structures reach migrateDB in plugin
      // order; a duplicate id overwrites the earlier provider.
      Map<String, SupplierWithIOException<InputStream>> pluginSuppliers = new LinkedHashMap<>( );
      for( String id : spm.getAvailablePlugins() ) {
         ServerPluginDescription desc = spm.getPluginDescription( id );
         if( desc == null ) {
            HelpDeskMaintenanceServerPlugin.LOGGER.warn( "Cannot check for database migration data for plugin '"
                                                    + id + "' since there is not plugin descrption loaded." );
         } else if( !spm.isPluginLoaded( id ) && !desc.getVersion().equals( coreDesc.getVersion() ) ) {
            //inactive plugins with a version other than the core version are skipped
            HelpDeskMaintenanceServerPlugin.LOGGER.warn( "Cannot check for database migration data for inactive plugin '"
                                                    + id + "' since it is outdated." );
         } else {
            SupplierWithIOException<InputStream> provider;
            ServerPlugin serverPLugin = getServerPluginFromDescription( desc );
            //file structure from zip directly
            String pluginId;
            // Without a server plugin instance the structure file is read from the plugin archive
            // instead of through a class.
            if( serverPLugin == null ) {
               ResourceFile location = desc.getLocation();
               if( location == null ) {
                  //plugin in development mode will be excluded.
                  HelpDeskMaintenanceServerPlugin.LOGGER.warn( "Cannot check for database migration data for inactive plugin '"
                                                          + id + "' since it is a developer instance." );
                  continue;
               }

               // The archive is opened only to read plugin.properties and is closed by
               // try-with-resources; the provider reads the file later by itself.
               try( ArchiveFile zip = location.createArchiveFile() ) {
                  //for none loaded plugins get the name space from the plugin entry point
                  ZipEntry pluginProps = zip.getEntry( "plugin.properties" );
                  if( pluginProps == null ) {
                     HelpDeskMaintenanceServerPlugin.LOGGER.warn( "Cannot check for database migration data for inactive plugin '"
                                                             + id + "' since the entry point value is missing." );
                     continue;
                  }
                  Properties props = new Properties( );
                  props.load( zip.getInputStream( pluginProps ) );
                  pluginId = props.getProperty( "id" );
                  String entryPoint = props.getProperty( "entrypoint" );
                  // For an entry point "a.b.Plugin" this yields "a/b", giving
                  // "a/b/setup/databasestructure.xml"; a missing entry point or one without a dot
                  // throws and the plugin is skipped below.
                  String basePath = entryPoint.substring( 0, entryPoint.lastIndexOf( '.' ) ).replace( '.', '/' );
                  // The provider looks the file up under the loop id, while the map key is the id
                  // read from plugin.properties.
                  provider = new StreamProviderFromPluginZIP( id, basePath + '/' + DATASTRUCTURE_PATH );
               } catch( Throwable e ) {
                  HelpDeskMaintenanceServerPlugin.LOGGER.error( e );
                  continue;
               }
            } else {
               //plugin is loaded, classes can access the same resource
               provider = new StreamProviderFromClassLoader( serverPLugin.getClass() );
               pluginId = desc.getId();
            }
            // Opens the stream once only as a probe and closes it; a null stream or an exception
            // leaves the plugin out of the result.
            try( InputStream in = provider.get() ){
               if( in != null ) {
                  pluginSuppliers.put( pluginId, provider );
               }
            } catch( Throwable ex ) {
               //no database structure available for this plugin
            }
         }
      }
      return pluginSuppliers;
   }

   /**
    * A null result makes getPluginStructures take the archive route for this plugin.
    */
   ServerPlugin getServerPluginFromDescription( ServerPluginDescription desc ) {
      return desc.getServerPlugin();
   }

   /**
    * Get the stream of the database structure DATASTRUCTURE_PATH from the plugin zip.
    */
   private static class StreamProviderFromPluginZIP implements SupplierWithIOException<InputStream> {

      private String path;

      private String pluginId;

      public StreamProviderFromPluginZIP( String pluginId, String path ) {
         this.pluginId = pluginId;
         this.path = path;
      }

      @Override
      public InputStream get()
         throws IOException {
         // A missing file gives null, which the probe in getPluginStructures treats as no
         // structure.
         ResourceFile resource = ServerPluginManager.getInstance().getPluginFile( pluginId, path );
         return resource != null ? resource.getInputStream() : null;
      }
   }

   /**
    * Get the stream of the database structure DATASTRUCTURE_PATH from an accessible api class.
    */
   private static class StreamProviderFromClassLoader implements SupplierWithIOException<InputStream> {

      private Class<?> pluginEntryPoint;

      public StreamProviderFromClassLoader( Class<?> pluginEntryPoint ) {
         this.pluginEntryPoint = pluginEntryPoint;
      }

      @Override
      public InputStream get() throws IOException {
         // Resolved relative to the entry point class's package, so each plugin finds its own copy
         // of the file.
         return pluginEntryPoint.getResourceAsStream( DATASTRUCTURE_PATH );
      }
   }

}
