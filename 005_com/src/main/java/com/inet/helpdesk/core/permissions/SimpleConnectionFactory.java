package com.inet.helpdesk.core.permissions;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Gives connections to the database.
 */
@FunctionalInterface
public interface SimpleConnectionFactory
{
    /**
     * @return a new connection
     * @throws SQLException if no connection can be made
     */
    Connection getConnection() throws SQLException;
}
