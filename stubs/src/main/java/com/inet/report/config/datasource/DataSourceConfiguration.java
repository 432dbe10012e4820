// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report.config.datasource;

import java.util.Properties;

import com.inet.report.database.DataFactory;

/**
 * A named data source configuration: the database class and its connection properties.
 */
public class DataSourceConfiguration {

    private final String name;

    private final int scope;

    private final Properties properties = new Properties();

    private String databaseClassname;

    private String driverClassname;

    private String url;

    private String password;

    private boolean savePassword;

    DataSourceConfiguration( String name, int scope ) {
        this.name = name;
        this.scope = scope;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param key a property of the connection
     * @param value its value
     */
    public void addProperty( String key, String value ) {
        properties.setProperty( key, value );
    }

    /**
     * @param key a property of the connection
     * @return its value, or null
     */
    public String getProperty( String key ) {
        return properties.getProperty( key );
    }

    /**
     * @param classname the class of the data factory (or of the database dialect)
     */
    public void setDatabaseClassname( String classname ) {
        this.databaseClassname = classname;
    }

    /**
     * @param classname the JDBC driver
     */
    public void setDriverClassname( String classname ) {
        this.driverClassname = classname;
    }

    /**
     * @param url the JDBC URL
     */
    public void setUrl( String url ) {
        this.url = url;
    }

    /**
     * @return the JDBC URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param user the database user
     */
    public void setUser( String user ) {
        properties.setProperty( "user", user == null ? "" : user );
    }

    /**
     * @return the password of the database user
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password of the user
     */
    public void setPassword( String password ) {
        this.password = password;
    }

    /**
     * @param savePassword true if the password is stored
     */
    public void setSavePassword( boolean savePassword ) {
        this.savePassword = savePassword;
    }

    /**
     * Stores the configuration in its scope.
     */
    public void save() {
        save( scope );
    }

    /**
     * @param targetScope the scope to store the configuration in
     */
    public void save( int targetScope ) {
        DataSourceConfigurationManager.store( this, targetScope );
    }

    /**
     * @return a new instance of the data factory class, or null if the class is not one
     */
    public DataFactory createDataFactory() {
        if( databaseClassname == null ) {
            return null;
        }
        try {
            Object obj = Class.forName( databaseClassname ).getDeclaredConstructor().newInstance();
            return obj instanceof DataFactory ? (DataFactory)obj : null;
        } catch( ReflectiveOperationException | LinkageError e ) {
            return null;
        }
    }
}
