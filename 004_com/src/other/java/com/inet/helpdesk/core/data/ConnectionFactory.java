package com.inet.helpdesk.core.data;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * A factory class that provides a database connection.
 * 
 *
 */
public interface ConnectionFactory
{

    /**
     * @return a new database-connection or null if no help desk database connection exists
     * @throws SQLException for some connection problems
     */
    public Connection getConnection() throws SQLException;

    /**
     * Checks if the help desk database connection is valid or not.
     * 
     * @return true if the connection is valid
     */
    public boolean isHelpDeskDatabaseConnectionValid();

    /**
     * Returns a database connection by the name of the connection.
     * 
     * @param name the name of the connection
     * @return the new database-connection. Never null.
     * @throws SQLException for some connection problems
     */
    public Connection getConnection( String name ) throws SQLException;

    /**
     * Gets the command to a previously set name.
     *
     * @param name name of the command
     * @return undefined, only an internal used object
     */
    public Object getCommand( String name );

    /**
     * Gets a CallbleStatement
     * 
     * @param statement the sql query
     * @param con the connection
     * @return CallableStatement
     * @throws SQLException
     */
    public CallableStatement getCallableStatement( String statement, Connection con ) throws SQLException;

    /**
     * Tests a db connection for correct running
     *
     * @param driver the db driver class
     * @param url the db connection string
     * @param user the db user name
     * @param password the db user's password
     * @param dbdriverPath path to driver as Java file path
     * @return a translated error to show to the user
     */
    public String testDBConnection( String driver, String url, String user, String password, String dbdriverPath );

    /**
     * Tests a db connection for correct running
     *
     * @param driver the db driver class
     * @param url the db connection string
     * @param user the db user name
     * @param password the db user's password
     * @param dbdriverPath path to driver as Java file path
     * @param useSSL if SSL should be explicitly set to true
     * @return a translated error to show to the user
     */
    public String testDBConnection( String driver, String url, String user, String password, String dbdriverPath, boolean useSSL );
}
