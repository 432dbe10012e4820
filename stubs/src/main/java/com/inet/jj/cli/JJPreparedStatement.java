// Stand-in for the platform's prepared statement of the old client/server driver, written from the program's calls; not the maker's code.
package com.inet.jj.cli;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A prepared command of the driver that reaches the server's database through the server.
 */
public interface JJPreparedStatement extends PreparedStatement {

    /**
     * Sets a named parameter of the command.
     * @param name the name of the parameter
     * @param value the value
     * @throws SQLException if it fails
     */
    void setObject( String name, Object value ) throws SQLException;
}
