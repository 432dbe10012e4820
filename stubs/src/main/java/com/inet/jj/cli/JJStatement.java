// Stand-in for the platform's statement of the old client/server driver, written from the program's calls; not the maker's code.
package com.inet.jj.cli;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * A statement of the driver that reaches the server's database through the server.
 */
public interface JJStatement extends Statement {

    /**
     * Runs a command that the server knows by name.
     * @param command the name of the command
     * @return the result
     * @throws SQLException if it fails
     */
    JJResultSet executeQueryCommand( String command ) throws SQLException;
}
