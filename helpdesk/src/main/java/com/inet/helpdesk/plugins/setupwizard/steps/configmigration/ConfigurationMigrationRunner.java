/*
 * Carries settings from a previous installation into the current Configuration, but only when the
 * ServerPropertiesMigration reports that migration is needed. migrateConfiguration first copies
 * registry data from the 32-bit to the 64-bit node. It then finds the previous configuration and,
 * if that differs from the current one, copies its properties, merged plugin flags and scheduler
 * preferences. After that it overlays server properties, restores the default URL, resets
 * persistence when the AppData path moved, cleans log settings and saves proxy metadata.
 * ensureLogLevel is re-run after each step that writes properties, keeping the setup logger at
 * level 3 or higher.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.configmigration;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.plugins.setupwizard.steps.database.bugfix.CustomUrlCorrectionMigrator;
import com.inet.lib.util.PreferencesUtils;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.basicsteps.CommandExecutor;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaData;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class ConfigurationMigrationRunner
{
  /**
   * Supplies the old settings, including the configuration name, and decides whether migration
   * runs at all.
   */
  private ServerPropertiesMigration spMaster;
  private WinRegConfigCopier winRegManipulator;

  /**
   * Both collaborators are required; null is rejected with IllegalArgumentException.
   */
  public ConfigurationMigrationRunner( ServerPropertiesMigration serverPropertiesMigration, WinRegConfigCopier winRegManipulator ) {
    if(serverPropertiesMigration == null) {
      throw new IllegalArgumentException("spMaster must not be null");
    }

    if(winRegManipulator == null) {
      throw new IllegalArgumentException("winRegManipulator must not be null");
    }

    this.spMaster = serverPropertiesMigration;
    this.winRegManipulator = winRegManipulator;
  }

  public void migrate() {
    // The current configuration is fetched once and is changed in place by every migration step.
    Configuration currentConfig = ConfigurationManager.getInstance().getCurrent();

    if(spMaster.isMigrationNeeded()) {
      try {
        // The exception aborts the remaining steps of migrateConfiguration, but it is only logged
        // here, so the setup itself continues.
        migrateConfiguration( currentConfig );
      } catch( StepExecutionException e ) {
        SetupLogger.LOGGER.error(e);
      }
    }
  }


  protected void migrateConfiguration(Configuration currentConfig) throws StepExecutionException {

    // This runs before findPreviousConfiguration, so a configuration copied over from the 32-bit
    // registry area is already present when the previous one is looked up.
    copyConfigFrom32BitNode();

    ensureLogLevel(currentConfig);

    Configuration oldConfig = findPreviousConfiguration();

    SetupLogger.LOGGER.info("[Configuration Migration] Configuration which was used before is "+oldConfig.getName());

    // When the previous configuration is the current one, the property and scheduler copy is
    // skipped, but server properties and the later steps still run.
    boolean isCurrentAlreadyOldConfig = oldConfig.equals(currentConfig);

    SetupLogger.LOGGER.info(String.format("[Configuration Migration] is current config: %s", isCurrentAlreadyOldConfig ? "YES" : "NO"));

    if(!isCurrentAlreadyOldConfig) {
      // The merge is computed before putAll, because putAll overwrites PLUGINS_ACTIVATED with the
      // old value; the merged value is put back right after it.
      String mergedPlugins = ActivatedPluginsMerger.mergeActivatedPlugins(oldConfig.get(ConfigKey.PLUGINS_ACTIVATED.getKey()), currentConfig.get(ConfigKey.PLUGINS_ACTIVATED.getKey()));

      currentConfig.putAll( oldConfig.getProperties() );
      currentConfig.put(ConfigKey.PLUGINS_ACTIVATED.getKey(), mergedPlugins);
      ensureLogLevel( currentConfig );

      SetupLogger.LOGGER.info("[Configuration Migration] Copied values from Configuration which was used before.");

      SetupLogger.LOGGER.info("[Configuration Migration] Copy scheduler data from Configuration which was used before.");
      copySchedulerData( oldConfig, currentConfig );
    }

    // Server properties are applied after the old configuration's values, so they win wherever
    // both set the same key.
    spMaster.copyPropertiesTo(currentConfig);
    ensureLogLevel( currentConfig );

    SetupLogger.LOGGER.info("[Configuration Migration] Loaded ServerProperties into Configuration.");

    final CustomUrlCorrectionMigrator urlCorrectionMigrator = new CustomUrlCorrectionMigrator();
    urlCorrectionMigrator.restoreDefaultUrl( currentConfig );

    resetPersistenceIfNeeded();

    cleanLogSettings(currentConfig);

    ProxySetupMetaDataInConfigurationIO metadataIO = new ProxySetupMetaDataInConfigurationIO();
    metadataIO.save(new ProxySetupMetaData( "standalone", "", "", "8.3.498.516" ));
  }

  private void cleanLogSettings( Configuration currentConfig )
  {
    // resets an empty log file setting to the default and removes the log engine setting
    String logFile = currentConfig.get( ConfigKey.LOG_FILE );
    if( logFile != null && logFile.isEmpty() )
    {
      SetupLogger.LOGGER.info("[Configuration Migration] Set log-file to default.");
      currentConfig.put( ConfigKey.LOG_FILE, null );
    }

    currentConfig.put( ConfigKey.LOG_ENGINE, null );
  }

  private void resetPersistenceIfNeeded()
  {
    // Persistence.reset runs between MaintenanceMode.start and finish; otherwise only the default
    // path is logged.
    if( isAppDataRelocated() )
    {
      SetupLogger.LOGGER.info( "[Configuration Migration] AppData was changed by Serverproperties, reset Persistence" );
      SetupLogger.LOGGER.info( "[Configuration Migration] Start Maintenance Mode" );
      MaintenanceMode.start();

      SetupLogger.LOGGER.info( "[Configuration Migration] Reset Persistence" );
      Persistence.reset();

      MaintenanceMode.finish();
      SetupLogger.LOGGER.info( "[Configuration Migration] Finished Maintenance Mode" );
    }
    else
    {
      SetupLogger.LOGGER.info( "[Configuration Migration] Using default AppData path" );
    }
  }

  /**
   * Returns true only when APP_DATA_PATH is set, persistence is file based, the configured path is
   * writable and the current persistence folder is not inside it. Path.startsWith compares whole
   * name elements: with configured /data/hd, a current folder /data/hd/store gives false, while
   * /opt/hd/store gives true.
   */
  private boolean isAppDataRelocated()
  {
    final String appDatPathKey = ConfigKey.APP_DATA_PATH.getKey();

    final String appDatPath = ConfigurationManager.getInstance().getCurrent().get( appDatPathKey );

    if( appDatPath != null )
    {
      try
      {
        final Path configuredAppDaraPath = Paths.get( appDatPath ).toAbsolutePath();
        // Any non-file persistence counts as not relocated.
        if ( !(Persistence.getInstance() instanceof FilePersistence)) {
          return false;
        }

        final Path currentPersistenceFolder = ((FilePersistence) Persistence.getInstance()).getPersistenceFolder().toAbsolutePath();
        // Files.isWritable is false for a path that does not exist, so a configured but missing
        // folder is not treated as relocated.
        final boolean isWriteable = Files.isWritable( configuredAppDaraPath );
        final boolean isParallelFolders = ! currentPersistenceFolder.startsWith( configuredAppDaraPath );

        return isWriteable && isParallelFolders;
      }
      catch( InvalidPathException ex )
      {
        // A path string that cannot be parsed is logged and treated as not relocated.
        SetupLogger.LOGGER.warn( String.format("[Configuration Migration] The set AppData Path is invalid: %s",  appDatPath ));
        return false;
      }
    }
    return false;
  }

  private void copyConfigFrom32BitNode() throws StepExecutionException {
    try
    {
      String configName = spMaster.getSetting( "helpdesk.configuration" );

      // When server properties name no configuration, "HelpDesk" is used.
      configName = configName == null ?  "HelpDesk" : configName;
      SetupLogger.LOGGER.info("Copy from 32 to 64 config: " + configName);
      winRegManipulator.copyConfigIfNeeded(configName);

    }
    catch ( CommandExecutor.UnsuccessfulExecutionException e )
    {
      throw new StepExecutionException(e);
    }
  }

  private Configuration findPreviousConfiguration()
  {
    ConfigurationManager configManager = ConfigurationManager.getInstance();

    // The search order is the configuration named in server properties (system scope only), then
    // "HelpDesk" in the chosen scope, then "Default", which is created if it is missing.
    String oldConfigName = spMaster.getSetting("helpdesk.configuration");
    if(oldConfigName != null) {
      //Look for old config in system scope
      Configuration config = configManager.get(1, oldConfigName);
      if(config != null) {
        return config;
      }
    }

    // 1 is the system scope, 2 the user scope
    int scope = 1;
    // If the system scope cannot be written, both fallback lookups and any creation of "Default"
    // use the user scope.
    if(!ConfigurationManager.isWriteable( scope )) {
      SetupLogger.LOGGER.warn("[Configuration Migration] System Scope is not writable, using User scope");

      scope = 2;
    }

    Configuration config = configManager.get( scope, "HelpDesk" );
    if(config != null) {
      return config;
    }

    config = configManager.get( scope, "Default" );
    if(config == null) {
      config = configManager.create( scope, "Default" );
    }

    return config;
  }

  private void ensureLogLevel( Configuration currentConfig )
  {
    //Raise the setup log level to at least 3
    if(SetupLogger.LOGGER.getLogLevel() < 3) {
      SetupLogger.LOGGER.setLogLevel( 3 );
    }
  }

  private void copySchedulerData( Configuration oldConfig, Configuration currentConfig )
  {
    try
    {
      Preferences oldPreferences = getPreferencesRoot(oldConfig.getScope());
      String oldNodeName = "/com/inet/report/config/cc/"+oldConfig.getName()+"/schedule";

      // A missing schedule node for the old configuration name means there is nothing to copy, and
      // the current schedule data is left untouched.
      if(!oldPreferences.nodeExists( oldNodeName )) {
        SetupLogger.LOGGER.info("[Configuration Migration] There are no scheduler tasks to migrate");

        return;
      }

      Preferences oldScheduleNode = oldPreferences.node( oldNodeName );
      // sync loads the latest state from the backing store before the tree is read.
      oldScheduleNode.sync();

      Preferences currentPreferences = getPreferencesRoot(currentConfig.getScope());
      String currentNodeName = "/com/inet/report/config/cc/"+currentConfig.getName()+"/schedule";

      //First recursively remove the new node so that we can start with fresh data
      currentPreferences.node( currentNodeName ).removeNode();
      // A removed Preferences node can no longer be used, so the path is requested again to get a
      // new, empty node.
      Preferences currentScheduleNode = currentPreferences.node( currentNodeName );

      copyPreferencesTree(oldScheduleNode, currentScheduleNode);

      // flush writes the whole copied subtree to the backing store.
      currentScheduleNode.flush();

      SetupLogger.LOGGER.info("[Configuration Migration] Copied scheduler tasks to new configuration");
    }
    catch ( BackingStoreException e )
    {
      SetupLogger.LOGGER.error("[Configuration Migration] Could not copy scheduler data");
      SetupLogger.LOGGER.error(e);
    }
  }

  private Preferences getPreferencesRoot( int scope )
  {
    // Scope 1 maps to the system root; every other value falls back to the user root.
    if( scope == 1) {
      return PreferencesUtils.systemRoot();
    } else {
      return PreferencesUtils.userRoot();
    }
  }

  /**
   * Copies the tree depth first: the key list of a node is read first, its children are copied
   * recursively, and only then are its own values written, each as a string through get(key,
   * null).
   */
  private void copyPreferencesTree(Preferences oldParent, Preferences currentParent) throws BackingStoreException {
    SetupLogger.LOGGER.info("Copy node: " + oldParent.absolutePath() + " to " + currentParent.absolutePath());
    String[] keys = oldParent.keys();
    SetupLogger.LOGGER.info("it has those keys: " + Arrays.toString(keys));

    for(String child : oldParent.childrenNames()) {
      copyPreferencesTree( oldParent.node(child), currentParent.node(child) );
    }

    //The keys are copied after the child nodes
    for(String key : keys) {
      currentParent.put(key, oldParent.get(key, null));
    }
  }
}
