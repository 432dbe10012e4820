// Stand-in for the platform's connection of the old client/server driver, written from the program's calls; not the maker's code.
package com.inet.jj.cli;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A connection of the driver that reaches the server's database through the server.
 */
public interface JJConnection extends Connection {

    /**
     * Closes the connection and its session on the server; errors are not reported.
     */
    @Override
    void close();

    /**
     * @return true if the connection was closed or lost
     */
    @Override
    boolean isClosed();

    /**
     * Prepares a command that the server knows by name.
     * @param commandName the name of the command
     * @param paramCount the count of its parameters
     * @return the prepared command, a {@link JJPreparedStatement}
     * @throws SQLException if it fails
     */
    JJPreparedStatement prepareCommand( String commandName, int paramCount ) throws SQLException;

    /**
     * Prepares a command that the server knows by name.
     * @param commandName the name of the command
     * @param paramCount the count of its parameters
     * @param resultSetType the type of the result set
     * @param resultSetConcurrency the concurrency of the result set
     * @return the prepared command, a {@link JJPreparedStatement}
     * @throws SQLException if it fails
     */
    JJPreparedStatement prepareCommand( String commandName, int paramCount, int resultSetType, int resultSetConcurrency ) throws SQLException;
}
