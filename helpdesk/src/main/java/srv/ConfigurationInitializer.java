/*
 * Applies the server's configuration defaults. Most keys only get a default through setDefault. A
 * few values are written straight into the current configuration: system permissions outside
 * recovery mode, and the log file when none is stored. Authentication settings are handled after
 * the defaults, because that step expects defaults to be in place.
 */
package srv;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.logging.LogLevel;
import com.inet.logging.LogLevelsDefaults;

import java.util.HashMap;
import java.util.Map;

/**
 * Initializes the server configuration
 */
public class ConfigurationInitializer
{

  /**
   * only constructor
   */
  public ConfigurationInitializer()
  {
  }

  /**
   * Initializes the configuration
   */
  public void initConfiguration()
  {
    // Setup config with default values
    setDefaultProperties();
  }

  private static void setDefaultConfigValue( String key, String value )
  {
    // If the name resolves to no key, the lookup yields null and the default is skipped instead of
    // failing.
    ConfigKey configKey = ConfigKey.valueOf( key );
    if( configKey != null )
    {
      configKey.setDefault( value );
    }
  }

  /**
   * Setzt die Standardwerte fuer moegliche Konfigurationen.
   */
  public static void setDefaultProperties()
  {
    // Activate TaskPlanner by default
    Map<String, Boolean> activated = new HashMap<>();
    activated.put( "taskplanner", Boolean.TRUE );
    activated.put( "taskplanner.reporting", Boolean.TRUE );
    // The plugin defaults are serialised as a JSON map of plugin name to boolean. "datasource" is
    // the only entry that is inactive by default.
    activated.put( "datasource", Boolean.FALSE );
    activated.put( "collaboration", Boolean.TRUE );
    ConfigKey.SYSTEMPERMISSION_ENABLED.setDefault( "true" );
    ConfigKey.PLUGINS_ACTIVATED.setDefault( new Json().toJson( activated ) );
    Configuration config = ConfigurationManager.getInstance().getCurrent();

    // In recovery mode the stored value is not forced. Only the default set above applies.
    if( !ConfigurationManager.isRecoveryMode() )
    {
      // activate system permissions
      config.put( ConfigKey.SYSTEMPERMISSION_ENABLED, "true" );
    }

    ConfigKey.LOG_FILE.setDefault( "srvlog.txt" );
    // The log file is written only when no value is stored, so a configured log file is kept.
    if( config.get( ConfigKey.LOG_FILE.getKey() ) == null )
    {
      config.put( ConfigKey.LOG_FILE, "srvlog.txt" );
    }

    // The anonymous subclass's initializer adds three category levels to the standard defaults
    // before the map is serialised to JSON.
    ConfigKey.LOG_LEVELS.setDefault( new Json().toJson( new LogLevelsDefaults()
    {
      {
        put( "Reporting", LogLevel.ERROR.getValue() );
        put( "Config", LogLevel.INFO.getValue() );
        put( "HelpDesk", LogLevel.INFO.getValue() );
      }
    } ) );

    ConfigKey.USE_CLIENT_TIMEZONE.setDefault( "true" );

    // This runs after every default above is set, which is the precondition of the authentication
    // initializer.
    new AuthenticationSettingsInitializer().initializeAuthenticationSettings( config );

    setDefaultConfigValue( "usersandgroups.deleteusersinmanager", "false" );
    setDefaultConfigValue( "usersandgroups.usercandeactivatethemself", "false" );
    setDefaultConfigValue( "usersandgroups.usercandeletethemself", "false" );
  }

}
