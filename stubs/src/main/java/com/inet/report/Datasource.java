// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.database.DataFactory;

/**
 * A data source of a report.
 */
public class Datasource {

    private final DatabaseTables tables;

    private final Map<String, TableSource> tableSources = new LinkedHashMap<>();

    private String configurationName;

    private DataSourceConfiguration configuration;

    private Connection connection;

    private DataFactory dataFactory = new DatabaseReportData();

    Datasource( DatabaseTables tables, String configurationName ) {
        this.tables = tables;
        this.configurationName = configurationName;
    }

    DatabaseTables getTables() {
        return tables;
    }

    /**
     * @param name the name of a table
     * @return the new table source, its alias is the name
     * @throws ReportException if the reporting engine refuses it
     */
    public TableSource createTableSource( String name ) throws ReportException {
        return createTableSource( name, name );
    }

    /**
     * @param name the name of a table
     * @param alias the name in the report
     * @return the new table source
     * @throws ReportException if the reporting engine refuses it
     */
    public TableSource createTableSource( String name, String alias ) throws ReportException {
        TableSource ts = new TableSource( this, name, alias );
        tableSources.put( alias, ts );
        return ts;
    }

    /**
     * @param alias the name of a table source in the report
     * @return the table source, or null
     */
    public TableSource getTableSource( String alias ) {
        return tableSources.get( alias );
    }

    /**
     * @return the name of the data source configuration
     */
    public String getDataSourceConfigurationName() {
        return configuration != null ? configuration.getName() : configurationName;
    }

    /**
     * @param configuration the data source configuration
     */
    public void setDataSourceConfiguration( DataSourceConfiguration configuration ) {
        this.configuration = configuration;
        if( configuration != null ) {
            this.configurationName = configuration.getName();
            DataFactory factory = configuration.createDataFactory();
            if( factory != null ) {
                this.dataFactory = factory;
            }
        }
    }

    /**
     * @return gives the tables and rows
     */
    public DataFactory getDataFactory() {
        return dataFactory;
    }

    /**
     * @return the host of the database, or null
     */
    public String getHost() {
        return configuration == null ? null : configuration.getProperty( "host" );
    }

    /**
     * @param connection the connection to the database
     */
    public void setConnection( Connection connection ) {
        this.connection = connection;
    }

    /**
     * @return the connection to the database, or null
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * @return the connection that was set, else a new one from the data source configuration: its URL with the
     *         configuration's properties put in for {name}, its user and password
     * @throws SQLException if there is no configuration or the database refuses
     */
    Connection connection() throws SQLException {
        if( connection == null ) {
            if( configuration == null || configuration.getUrl() == null ) {
                throw new SQLException( "The data source " + configurationName + " has no database" );
            }
            String url = configuration.getUrl();
            for( String key : new String[] { "host", "port", "database", "instance", "catalog", "sid", "serverTimezone" } ) {
                url = url.replace( "{" + key + "}", String.valueOf( configuration.getProperty( key ) ) );
            }
            connection = DriverManager.getConnection( url, configuration.getProperty( "user" ), configuration.getPassword() );
        }
        return connection;
    }

    /**
     * Closes the connection of the data source after a report ran; the next run gets a new one.
     */
    void closeConnection() {
        if( connection != null ) {
            try {
                connection.close();
            } catch( SQLException e ) {
                // closed already
            }
            connection = null;
        }
    }
}
