package com.inet.helpdesk.plugins.setupwizard.api;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.shared.utils.Version;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Works out the setup mode by comparing the helpdesk version recorded in the last migration with
 * the installed plugin version. The result is kept in a static field shared by all instances.
 */
@InternalApi
public class HelpDeskSetupModeChecker
{
  /**
   * The plugin versions that have been migrated last, keyed by plugin id.
   */
  public static final ConfigValue<Map<String, String>> LAST_MIGRATED_PLUGIN_VERSIONS = new ConfigValue<>(ConfigKey.SETUP_LAST_MIGRATED_PLUGIN_VERSIONS)
  {
    @Override
    protected void setValue( String strValue ) throws IllegalArgumentException
    {
      // A missing config value becomes an empty map, so determineMode finds no "helpdesk" entry
      // and reports a fresh installation.
      if( strValue == null )
      {
        //in general, a string with a json is expected - in this case the json will contain 0 entries
        strValue = "{}";
      }
      super.setValue( strValue );
    }
  };

  /**
   * Returns null if checkMode has not run yet.
   */
  public static HelpDeskSetupMode modeOfTheLastCheck()
  {
    return currentMode;
  }

  /**
   * Checks, if the given mode was determined by the last check.
   *
   * @param mode the mode
   * @return true, if the given mode is the mode of the last check.
   */
  public static boolean isModeOfTheLastCheck( HelpDeskSetupMode mode )
  {
    if( mode == null )
    {
      throw new IllegalArgumentException( "mode must not be null" );
    }
    // Before any check currentMode is null, so this returns false for every mode.
    return mode.equals( currentMode );
  }

  /**
   * Check the mode and set it in {@link #currentMode}.
   */
  public void checkMode()
  {
    switch( determineMode() )
    {
      case HelpDeskSetupModeChecker.NOTHING :
        setMode( HelpDeskSetupMode.NOTHING );
        break;
      case HelpDeskSetupModeChecker.UPDATE_FROM_HD8 :
        setMode( HelpDeskSetupMode.UPDATE_FROM_VERSION_8_OR_ABOVE );
        break;
      case HelpDeskSetupModeChecker.FRESH_INSTALLATION :
        setMode( HelpDeskSetupMode.NEW_INSTALLATION );
        break;
      // Not reachable, since determineMode returns only the three codes above.
      default :
        break;
    }
  }


  private static final byte NOTHING = (byte)1;
  private static final byte UPDATE_FROM_HD8 = (byte)2;
  private static final byte FRESH_INSTALLATION = (byte)3;

  /**
   * This is written only by setMode and stays null until checkMode has run.
   */
  private static HelpDeskSetupMode currentMode;

  /**
   * @return byte for the mode the hd setup is following
   */
  private byte determineMode()
  {
    try
    {
      String version = LAST_MIGRATED_PLUGIN_VERSIONS.get().get( "helpdesk" );
      //null: Installation from scratch
      if( version == null )
      {
        return FRESH_INSTALLATION;
      }

      //migration was done already
      Version currentVersion = ServerPluginManager.getInstance().getPluginDescription( "helpdesk" ).getVersion();
      // An equal or newer migrated version means there is nothing to migrate. For example,
      // migrated 25.4 against installed 25.4 gives NOTHING.
      if( new Version( version ).isHigherOrEquals( currentVersion ) )
      {
        return HelpDeskSetupModeChecker.NOTHING;
      }

      SetupLogger.LOGGER.info( String.format( "[Mode] Currently migrated HD version is %s", version.toString() ) );
      return HelpDeskSetupModeChecker.UPDATE_FROM_HD8;
    }
    catch( NullPointerException npe )
    {
      // Any NullPointerException, such as a missing map or plugin description, is rethrown with
      // both the raw config string and the parsed map so the cause shows in the log.
      Map<String, String> value = LAST_MIGRATED_PLUGIN_VERSIONS.get();
      String configString = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.SETUP_LAST_MIGRATED_PLUGIN_VERSIONS );
      throw new IllegalStateException( "Value of ConfigKey.SETUP_LAST_MIGRATED_PLUGIN_VERSIONS:" + configString + " == " + value, npe );
    }
  }

  private void setMode( HelpDeskSetupMode mode )
  {
    SetupLogger.LOGGER.info( "[Mode] Setting mode to " + mode.name() );
    currentMode = mode;
  }

  /**
   * Get the Helpdesk version that has been migrated to.
   *
   * @return the last migrated version or null if none was migrated yet.
   */
  public static @Nullable Version getLastMigratedHelpdeskVersion()
  {
    String version = LAST_MIGRATED_PLUGIN_VERSIONS.get().get( "helpdesk" );
    return version == null ? null : new Version( version );
  }

  /**
   * Get the current version of the Helpdesk that is installed (or was recently updated).
   *
   * @return the current version of the plugin.
   */
  public static Version getCurrentHelpdeskVersion()
  {
    return ServerPluginManager.getInstance().getPluginDescription( "helpdesk" ).getVersion();
  }
}
