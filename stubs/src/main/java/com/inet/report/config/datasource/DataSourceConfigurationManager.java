// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report.config.datasource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data source configurations, by scope and name, kept in memory.
 */
public final class DataSourceConfigurationManager {

    /** scope: the configurations of the user */
    public static final int USER = 1;

    /** scope: the configurations of the system */
    public static final int SYSTEM = 2;

    /** scope: the temporary configurations of this run */
    public static final int TEMPORARY = 3;

    private static final Map<String, DataSourceConfiguration> CONFIGS = new ConcurrentHashMap<>();

    private DataSourceConfigurationManager() {
    }

    private static String key( String name, int scope ) {
        return scope + "/" + name;
    }

    /**
     * @param name the name
     * @param scope the scope
     * @return a new configuration; it is stored by its save()
     */
    public static DataSourceConfiguration createDataSourceConfiguration( String name, int scope ) {
        return new DataSourceConfiguration( name, scope );
    }

    /**
     * @param name the name
     * @param scope the scope
     * @return the stored configuration, or null
     */
    public static DataSourceConfiguration getDataSourceConfiguration( String name, int scope ) {
        return CONFIGS.get( key( name, scope ) );
    }

    /**
     * @param name the name
     * @return the stored configuration of any scope (temporary before user before system before the program's scope
     *         4), or null
     */
    public static DataSourceConfiguration getDataSource( String name ) {
        for( int scope : new int[] { TEMPORARY, USER, SYSTEM, 4 } ) {
            DataSourceConfiguration config = CONFIGS.get( key( name, scope ) );
            if( config != null ) {
                return config;
            }
        }
        return null;
    }

    /**
     * @param scope a scope
     * @return true; the in-memory scopes can always be read
     */
    public static boolean isReadable( int scope ) {
        return true;
    }

    /**
     * @param scope a scope
     * @return true; the in-memory scopes can always be written
     */
    public static boolean isWriteable( int scope ) {
        return true;
    }

    static void store( DataSourceConfiguration config, int scope ) {
        CONFIGS.put( key( config.getName(), scope ), config );
    }
}
