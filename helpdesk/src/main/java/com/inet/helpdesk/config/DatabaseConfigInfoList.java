package com.inet.helpdesk.config;

/**
 * The database connections of the configuration entry "dbsConfigs".
 */
public class DatabaseConfigInfoList extends ConfigList<DatabaseConfigInfo> {

    /**
     * @param value the list as JSON
     * @return the list
     */
    public static DatabaseConfigInfoList valueOf( String value ) {
        return valueOf( value, DatabaseConfigInfoList.class );
    }

    /**
     * @param dbName the name of a connection, e.g. "HDS"
     * @return the connection with this name, or null
     */
    public DatabaseConfigInfo get( String dbName ) {
        for( DatabaseConfigInfo info : this ) {
            if( info.getDbName().equals( dbName ) ) {
                return info;
            }
        }
        return null;
    }
}
