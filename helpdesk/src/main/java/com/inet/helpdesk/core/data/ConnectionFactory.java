package com.inet.helpdesk.core.data;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.CallableStatement;

/**
 * This is the interface for the DB connection factory service.
 */
public interface ConnectionFactory
{

    /**
     * A thread local variable to get/set the current transactional database connection.
     * 
     * @see #setCurrentConnectionWithTransaction(Connection)
     * @see #getCurrentConnectionWithTransaction()
     */
    static class TransactionConnection
    {
        /**
         * Per thread: a connection set on one thread is invisible to all others. It stays set
         * until reset with null, so on pooled threads a value left behind would reach the next
         * task run there.
         */
        private static ThreadLocal<Connection> connectionWithTransaction = new ThreadLocal<Connection>();
    }

    /**
     * Set the current transactional database connection.
     * <p>
     * A setting of 'null' resets the transactional database connection.
     * 
     * @param conn the transactional database connection
     */
    static void setCurrentConnectionWithTransaction( Connection conn )
    {
        // Passing null makes getCurrentConnectionWithTransaction return null again on this thread
        // only.
        TransactionConnection.connectionWithTransaction.set( conn );
    }

    /**
     * Get the transactional database connection.
     * <p>
     * If no transactional database connection was set then null is returned.
     * 
     * @return the transactional database connection.
     */
    static Connection getCurrentConnectionWithTransaction()
    {
        // Reads the calling thread's value only.
        return TransactionConnection.connectionWithTransaction.get();
    }

    /**
     * Get current database connection to the global database setting.
     * 
     * @return a connection
     * @throws SQLException if an error occurs while creating the connection
     */
    Connection getConnection() throws SQLException;

    /**
     * Check whether the helpDesk database connection is valid.
     * 
     * @return true, if helpDesk database connection is valid.
     */
    boolean isHelpDeskDatabaseConnectionValid();

    /**
     * Get a named database connection. Important: Get only a named connection - don't get a
     * connection on default!
     * 
     * @param name the name for the database connection
     * @return a connection
     * @throws SQLException if an error occurs while creating the connection
     */
    Connection getConnection( String name ) throws SQLException;

    /**
     * Test the database connection.
     * 
     * @param dbType type of the database
     * @param dbServer server or ip of the servers hostname
     * @param dbName name of the database
     * @param dbUser database user
     * @param dbPassword password of the database user
     * @return empty String, if the database is reachable. Returns error message, if database is not reachable.
     */
    String testDBConnection( String dbType, String dbServer, String dbName, String dbUser, String dbPassword );

    /**
     * Get a database connection for the given connection data.
     * 
     * @param dbType type of the database
     * @param dbServer server or ip of the servers hostname
     * @param dbName name of the database
     * @param dbUser database user
     * @param dbPassword password of the database user
     * @return a valid connection
     * @throws SQLException a SQLException if not possible to connect with the database
     */
    Connection getConnection( String dbType, String dbServer, String dbName, String dbUser, String dbPassword )
                                                                                                              throws SQLException;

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
}
