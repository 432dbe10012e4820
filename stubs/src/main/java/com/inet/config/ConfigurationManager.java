// Stand-in for the platform's configuration manager, written from the program's calls; not the maker's code.
package com.inet.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.inet.logging.LogManager;

/**
 * Keeps the configurations, each a properties file {@code <data folder>/config/<scope>/<name>.properties}
 * (the TEMP scope only in memory). The data folder is the system property {@code helpdesk.datadir}, else
 * {@code <user home>/.helpdesk}. The current configuration is the system property {@code clearreports.config}
 * ({@code <scope>/<name>}), else {@link #NAME_DEFAULT} in the first readable and writable scope.
 */
public class ConfigurationManager {

    /** The name of the current configuration when the system property does not name one. */
    public static String NAME_DEFAULT = "Default";

    static final String[] SCOPE_NAMES = { null, "SYSTEM", "USER", null, "TEMP" };

    private static final ConfigurationManager INSTANCE = new ConfigurationManagerImpl();

    private static volatile String recoveryConfiguration;

    private final Map<String, Configuration> configurations = new ConcurrentHashMap<>();

    private final List<ConfigurationChangeListener> listeners = new CopyOnWriteArrayList<>();

    private final List<ConfigurationMigrator> migrators = new CopyOnWriteArrayList<>();

    private volatile Configuration current;

    /** @return the single instance */
    public static ConfigurationManager getInstance() {
        return INSTANCE;
    }

    /**
     * The folder that holds the data of the program.
     * @return the folder, from the system property helpdesk.datadir or the user's home
     */
    static File getDataFolder() {
        String dir = System.getProperty( "helpdesk.datadir" );
        if( dir == null || dir.isEmpty() ) {
            return new File( System.getProperty( "user.home" ), ".helpdesk" );
        }
        return new File( dir );
    }

    /**
     * The folder of a scope's configuration files.
     * @param scope the scope
     * @return the folder or null for the memory scope
     */
    static File getScopeFolder( int scope ) {
        if( scope == 4 ) {
            return null;
        }
        return new File( new File( getDataFolder(), "config" ), getScopeName( scope ) );
    }

    /**
     * @param scope the scope number: 1 system, 2 user, 4 temporary
     * @return the name of the scope
     */
    public static String getScopeName( int scope ) {
        if( scope > 0 && scope < SCOPE_NAMES.length && SCOPE_NAMES[scope] != null ) {
            return SCOPE_NAMES[scope];
        }
        throw new IllegalArgumentException( "Unknown scope: " + scope );
    }

    /**
     * @param scopeName a scope name
     * @return the scope number or -1
     */
    static int getScope( String scopeName ) {
        for( int i = 0; i < SCOPE_NAMES.length; i++ ) {
            if( SCOPE_NAMES[i] != null && SCOPE_NAMES[i].equalsIgnoreCase( scopeName ) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param scope the scope
     * @return true if configurations of the scope can be read
     */
    public static boolean isReadable( int scope ) {
        File folder = getScopeFolder( scope );
        if( folder == null ) {
            return true;
        }
        File f = folder;
        while( f != null && !f.exists() ) {
            f = f.getParentFile();
        }
        return f != null && f.canRead();
    }

    /**
     * @param scope the scope
     * @return true if configurations of the scope can be written
     */
    public static boolean isWriteable( int scope ) {
        File folder = getScopeFolder( scope );
        if( folder == null ) {
            return true;
        }
        File f = folder;
        while( f != null && !f.exists() ) {
            f = f.getParentFile();
        }
        return f != null && f.canWrite();
    }

    /** @return true if a recovery configuration is set, i.e. the configuration runs without the server */
    public static boolean isRecoveryMode() {
        return recoveryConfiguration != null;
    }

    /** @return the full name ({@code <scope>/<name>}) of the recovery configuration, or null */
    public static String getRecoveryConfiguration() {
        return recoveryConfiguration;
    }

    /**
     * Sets the configuration that the recovery mode works on.
     * @param fullName {@code <scope>/<name>}
     */
    public static void setRecoveryConfiguration( String fullName ) {
        recoveryConfiguration = fullName;
    }

    /** @return false: the help center mode does not exist here */
    public static boolean isHelpCenterMode() {
        return false;
    }

    /**
     * Returns a configuration.
     * @param scope the scope
     * @param name the name
     * @return the configuration or null if it does not exist
     */
    public Configuration get( int scope, String name ) {
        if( name == null || scope < 1 || scope >= SCOPE_NAMES.length || SCOPE_NAMES[scope] == null ) {
            return null;
        }
        String id = getScopeName( scope ) + '/' + name;
        Configuration config = configurations.get( id );
        if( config == null && scope != 4 ) {
            File file = new File( getScopeFolder( scope ), name + ".properties" );
            if( file.isFile() ) {
                config = configurations.computeIfAbsent( id, k -> new Configuration( this, scope, name, file ) );
            }
        }
        return config;
    }

    /**
     * Returns a configuration.
     * @param fullName {@code <scope>/<name>}
     * @return the configuration or null
     */
    public Configuration get( String fullName ) {
        if( fullName == null ) {
            return null;
        }
        int idx = fullName.indexOf( '/' );
        if( idx < 0 ) {
            return null;
        }
        return get( getScope( fullName.substring( 0, idx ) ), fullName.substring( idx + 1 ) );
    }

    /**
     * Creates a configuration or returns the existing one.
     * @param scope the scope
     * @param name the name
     * @return the configuration
     */
    public Configuration create( int scope, String name ) {
        Configuration config = get( scope, name );
        if( config == null ) {
            File file = scope == 4 ? null : new File( getScopeFolder( scope ), name + ".properties" );
            config = configurations.computeIfAbsent( getScopeName( scope ) + '/' + name, k -> new Configuration( this, scope, name, file ) );
            config.save();
            fireEvent( new ConfigurationChangeEvent( 1, config, config == current ) );
        }
        return config;
    }

    /** @return the current configuration, or null while none is chosen; used by the logging, which must not choose one */
    public Configuration getCurrentIfSet() {
        return current;
    }

    /** @return the current configuration, created if it does not exist */
    public Configuration getCurrent() {
        Configuration config = current;
        if( config == null ) {
            synchronized( this ) {
                if( current == null ) {
                    current = resolveCurrent( null );
                    runMigrators( current );
                }
                config = current;
            }
        }
        return config;
    }

    private Configuration resolveCurrent( String fullName ) {
        if( fullName == null ) {
            fullName = System.getProperty( "clearreports.config" );
        }
        if( fullName != null && !fullName.isEmpty() ) {
            int idx = fullName.indexOf( '/' );
            int scope = idx < 0 ? -1 : getScope( fullName.substring( 0, idx ) );
            if( scope > 0 ) {
                return create( scope, fullName.substring( idx + 1 ) );
            }
        }
        int scope = isReadable( 1 ) && isWriteable( 1 ) ? 1 : 2;
        Configuration config = get( 1, NAME_DEFAULT );
        return config != null ? config : create( scope, NAME_DEFAULT );
    }

    /**
     * Adds a listener for changes of the configurations.
     * @param listener the listener
     */
    public void addConfigurationChangeListener( ConfigurationChangeListener listener ) {
        listeners.add( listener );
    }

    /**
     * Removes a listener.
     * @param listener the listener
     */
    public void removeConfigurationChangeListener( ConfigurationChangeListener listener ) {
        listeners.remove( listener );
    }

    /**
     * Adds a migrator; it runs on the current configuration now and whenever another one becomes current.
     * @param migrator the migrator
     */
    public void addConfigurationMigrator( ConfigurationMigrator migrator ) {
        migrators.add( migrator );
        Configuration config = current;
        if( config != null ) {
            migrate( migrator, config );
        }
    }

    private void runMigrators( Configuration config ) {
        for( ConfigurationMigrator migrator : migrators ) {
            migrate( migrator, config );
        }
    }

    private static void migrate( ConfigurationMigrator migrator, Configuration config ) {
        try {
            migrator.migrate( config );
        } catch( RuntimeException e ) {
            // a failing migrator leaves the configuration as it is; the others still run
            LogManager.getLogger( "Config" ).error( "Migration of configuration " + config + " failed: " + migrator.getClass().getName(), e );
        }
    }

    /**
     * Hands an event to all listeners.
     * @param event the event
     */
    void fireEvent( ConfigurationChangeEvent event ) {
        for( ConfigurationChangeListener listener : new ArrayList<>( listeners ) ) {
            listener.configurationChanged( event );
        }
    }

    /**
     * Called by a configuration whose values changed.
     * @param config the configuration
     * @param changedKeys the keys that changed
     */
    void changed( Configuration config, List<String> changedKeys ) {
        fireEvent( new ConfigurationModificationEvent( config, config == current, changedKeys ) );
    }
}
