// Stand-in for the platform's result set of the old client/server driver, written from the program's calls; not the maker's code.
package com.inet.jj.cli;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A result set of the driver that reaches the server's database through the server.
 */
public interface JJResultSet extends ResultSet {

    /**
     * @return true if the cursor is on the insert row
     * @throws SQLException if the result set is closed
     */
    boolean isOnInsertRow() throws SQLException;
}
