package srv;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationManagerImpl;
import com.inet.helpdesk.config.HelpDeskInstanceName;
import com.inet.helpdesk.core.HDLogger;
import com.inet.lib.json.Json;
import com.inet.logging.LogLevel;
import com.inet.logging.LogLevelsDefaults;

import java.util.Map;

/**
 * Sets default settings for the admin configuration
 *
 */
public class ConfigurationInitializer
{
    /**
     * Constructor for the class.
     * 
     */
    public ConfigurationInitializer()
    {
    }

    /**
     * Initializing the configuration of the server
     * Setting the default properties 
     * Inserting add-ons
     */
    public void initConfiguration()
    {
        setDefaultProperties();

        String property = System.getProperty( "clearreports.config", "" );
        if (property.isEmpty())
        {
            ConfigurationManager.getInstance().getCurrent();
            String name = HelpDeskInstanceName.get();
            if( ConfigurationManagerImpl.isLegalName( name ) )
            {
                int scope = createConfigIfDoesNotExistYet(name);
                String scopeName = ConfigurationManager.getScopeName(scope);
                ConfigurationManager.NAME_DEFAULT = name;

                ConfigurationManager.getInstance().setCurrent( null );
                HDLogger.info( "Aktuelle Konfiguration ist " + scopeName + "/" + name );
            }
            else
            {
                activateTempConfiguration();
                HDLogger.error( "Configuration Name is not valid! name='" + name + "'" );
            }
        }
    }

    /**
     * Checks, if the current server name already has a configuration, and creates it otherwise
     * 
     * @param name of the current server
     * @return the scope that was used to create the configuration
     */
    private int createConfigIfDoesNotExistYet(String name)
    {
        int scope = (ConfigurationManagerImpl.isReadable( 1 ) && ConfigurationManagerImpl.isWriteable( 1 )) ? 1 : 2;
        Configuration configuration = ConfigurationManager.getInstance().get( scope, name );
        if( configuration == null )
        {
            configuration = ConfigurationManager.getInstance().create( scope, name );
        }
        return scope;
    }

    /**
     * Checks if the given key is marked as configuration parameter and set the default value for it
     * 
     * @param key name of the configuration key
     * @param value default value
     */
    private static void setDefaultConfigValue(String key, String value)
    {
        ConfigKey configKey = ConfigKey.valueOf( key );
        if( configKey != null )
        {
            configKey.setDefault( value );
        }
    }

    /**
     * Creates a temp configuration for the server
     */
    private void activateTempConfiguration()
    {
        String name = "TempConfiguration";
        ConfigurationManager.getInstance().create( 4, name );
        System.getProperties().setProperty( "clearreports.config", "TEMP/" + name );

        ConfigurationManager.getInstance().setCurrent( null );
        HDLogger.info( "Erzeuge neue Configuration - scope='TEMP', name='" + name + "'" );
    }

    /**
     * Sets the default properties for the server
     */
    public static void setDefaultProperties()
    {
        // default plugins
        @SuppressWarnings("unchecked")
        Map<String, Boolean> activated = new Json().fromJson( ConfigKey.PLUGINS_ACTIVATED.getDefault(), Map.class );
        activated.put("taskplanner", true);
        activated.put("taskplanner.reporting", true);
        activated.put("datasource", false );
        ConfigKey.SYSTEMPERMISSION_ENABLED.setDefault("true");
        ConfigKey.PLUGINS_ACTIVATED.setDefault(new Json().toJson(activated));

        // default log file
        ConfigKey.LOG_FILE.setDefault("srvlog.txt");

        // Logging levels
        ConfigKey.LOG_LEVELS.setDefault(new Json().toJson(new LogLevelsDefaults()
        {
            {
                put("Reporting", LogLevel.ERROR.getValue());
                put("Config", LogLevel.INFO.getValue());
                put("HelpDesk", LogLevel.INFO.getValue());
            }
        }));

        // add Addons
        AddonsInitializer addonsInitializer = new AddonsInitializer();
        addonsInitializer.initializeAddons();
        ConfigKey.LANGUAGE_RESOURCE.setDefault( "lang.ReportLang" );


        ConfigKey.USE_CLIENT_TIMEZONE.setDefault( "true" );
        ConfigKey.AUTHENTICATION_SETTINGS.setDefault("[{'provider':'system'}]");

        setDefaultConfigValue("usersandgroups.deleteusersinmanager", "false");
        setDefaultConfigValue("usersandgroups.usercandeactivatethemself", "false");
        setDefaultConfigValue("usersandgroups.usercandeletethemself", "false");
    }

}
