// Stand-in for the platform's configuration key, written from the program's calls; not the maker's code.
package com.inet.config;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named configuration key with its value type and default value. Every key made is known by its name
 * ({@link #valueOf(String)}).
 */
public class ConfigKey {

    private static final Map<String, ConfigKey> KEYS = new ConcurrentHashMap<>();

    public static final ConfigKey SERVER_URL                          = new ConfigKey( "serverurl", "", String.class );
    public static final ConfigKey LISTENER_PORT                       = new ConfigKey( "listener.port", "9000", Integer.class );
    public static final ConfigKey APP_DATA_PATH                       = new ConfigKey( "appdatapath", ConfigurationManager.getDataFolder().getPath(), String.class );
    public static final ConfigKey PRODUCT_NAME                        = new ConfigKey( "productname", "HelpDesk", String.class );
    public static final ConfigKey IMPRINT_LOGO_URL                    = new ConfigKey( "imprint.logourl", "", String.class );
    public static final ConfigKey LICENSEKEY                          = new ConfigKey( "licensekey", "", String.class );
    public static final ConfigKey PLUGINS_ACTIVATED                   = new ConfigKey( "plugins.activated", "{}", Map.class );
    public static final ConfigKey AUTHENTICATION_SETTINGS             = new ConfigKey( "authentication.settings", "[]", String.class );
    public static final ConfigKey SYSTEMPERMISSION_ENABLED            = new ConfigKey( "systempermission.enabled", "false", Boolean.class );
    public static final ConfigKey PERMISSION_ENABLED                  = new ConfigKey( "permission.enabled", "false", Boolean.class );
    public static final ConfigKey PERMISSION_LOGINURL                 = new ConfigKey( "permission.loginurl", null, String.class );
    public static final ConfigKey PERMISSION_LOGINURL_TRUSTALL        = new ConfigKey( "permission.loginurl.trustall", "false", Boolean.class );
    public static final ConfigKey USERDIRECTORIES_ENABLED             = new ConfigKey( "userdirectories.enabled", "false", Boolean.class );
    public static final ConfigKey REMOTE_INTERFACE_IPFILTER           = new ConfigKey( "remoteinterface.ipfilter", "", String.class );
    public static final ConfigKey LOG_FILE                            = new ConfigKey( "log.file", "", File.class );
    public static final ConfigKey LOG_LEVELS                          = new ConfigKey( "log.levels", "{}", Map.class );
    public static final ConfigKey LOG_DRIVER                          = new ConfigKey( "log.driver", "false", Boolean.class );
    public static final ConfigKey LOG_ENGINE                          = new ConfigKey( "log.engine", "false", Boolean.class );
    public static final ConfigKey MAIL_SENDER                         = new ConfigKey( "mail.sender", "", String.class );
    public static final ConfigKey MAIL_SMTPHOST                       = new ConfigKey( "mail.smtphost", "", String.class );
    public static final ConfigKey MAIL_SMTPPORT                       = new ConfigKey( "mail.smtpport", "25", Integer.class );
    public static final ConfigKey MAIL_USER                           = new ConfigKey( "mail.user", "", String.class );
    public static final ConfigKey MAIL_PASSWORD                       = new ConfigKey( "mail.password", "", String.class );
    public static final ConfigKey MAIL_ENCRYPTION                     = new ConfigKey( "mail.encryption", "NONE", String.class );
    public static final ConfigKey MAIL_AUTHENTICATION                 = new ConfigKey( "mail.authentication", "0", Integer.class );
    public static final ConfigKey USE_CLIENT_TIMEZONE                 = new ConfigKey( "useclienttimezone", "false", Boolean.class );
    public static final ConfigKey LANGUAGE_RESOURCE                   = new ConfigKey( "languageresource", "", String.class );
    public static final ConfigKey CACHE_TYPE                          = new ConfigKey( "cache.type", "2", Integer.class );
    public static final ConfigKey ROW_LIMIT                           = new ConfigKey( "rowlimit", "50000", Integer.class );
    public static final ConfigKey STOP_AFTER_PAGE                     = new ConfigKey( "stopafterpage", "1000", Integer.class );
    public static final ConfigKey ROWSOURCE_CACHE_ENABLED             = new ConfigKey( "rowsource.cache.enabled", "false", Boolean.class );
    public static final ConfigKey RELOAD_ON_NEW_REQUEST               = new ConfigKey( "reloadonnewrequest", "true", Boolean.class );
    public static final ConfigKey REPOLOCATION_ENABLED                = new ConfigKey( "repolocation.enabled", "false", Boolean.class );
    public static final ConfigKey ADHOC_DATALOCATION_ROOT             = new ConfigKey( "adhoc.datalocation.root", "", String.class );
    public static final ConfigKey ADHOC_DATALOCATION_TYPE             = new ConfigKey( "adhoc.datalocation.type", "", String.class );
    public static final ConfigKey ADHOC_SAVE_DIRECTORY                = new ConfigKey( "adhoc.save.directory", "", String.class );
    public static final ConfigKey ADHOC_SAVE_ENABLED                  = new ConfigKey( "adhoc.save.enabled", "false", Boolean.class );
    public static final ConfigKey SETUP_LAST_MIGRATED_PLUGIN_VERSIONS = new ConfigKey( "setup.lastmigratedpluginversions", "{}", Map.class );
    public static final ConfigKey SETUP_PROXY_METADATA                = new ConfigKey( "setup.proxymetadata", "", String.class );

    private final String   key;

    private final Class<?> type;

    private volatile String defaultValue;

    private volatile ConfigValue<Object> value;

    /**
     * Creates a key and makes it known by its name.
     * @param key the name under which the value is stored
     * @param defaultValue the value when none is stored, can be null
     * @param type the type of the value
     */
    public ConfigKey( String key, String defaultValue, Class<?> type ) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
        KEYS.putIfAbsent( key, this );
    }

    /**
     * Returns the key known by this name.
     * @param key the name
     * @return the key or null
     */
    public static ConfigKey valueOf( String key ) {
        return key == null ? null : KEYS.get( key );
    }

    /** @return the name under which the value is stored */
    public String getKey() {
        return key;
    }

    /** @return the default value, can be null */
    public String getDefault() {
        return defaultValue;
    }

    /**
     * Sets the default value.
     * @param defaultValue the new default
     */
    public void setDefault( String defaultValue ) {
        this.defaultValue = defaultValue;
    }

    /** @return the type of the value */
    public Class<?> getType() {
        return type;
    }

    /**
     * @param <T> the type of the key
     * @return the value in the current configuration, or the default, converted to the type of the key
     */
    @SuppressWarnings( "unchecked" )
    public <T> T getCurrent() {
        ConfigValue<Object> current = value;
        if( current == null ) {
            value = current = new ConfigValue<>( this );
        }
        return (T)current.get();
    }

    @Override
    public String toString() {
        return key;
    }
}
