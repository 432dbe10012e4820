package com.inet.helpdesk.plugins.setupwizard.steps.database;

import com.inet.annotations.InternalApi;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Utility class to check the database
 *
 */
@InternalApi
public class HdDatabaseCheck {

    /**
     * Connect to DB and check if table exists
     *
     * @param connectionFactory the connection factory
     * @param tableName the table name to search for
     * @return true - table found, false - not found
     */
    public static boolean tableExists(DatabaseConnectionFactory connectionFactory, String tableName)
            throws ClassNotFoundException, SQLException
    {
        // The connection is closed by try-with-resources. A missing database configuration
        // (IllegalStateException) is rethrown as SQLException, so callers handle a single
        // exception type.
        try (Connection connection = connectionFactory.getConnectionFromCurrentConfiguration();)
        {
            return tableExists(connection, tableName);
        }
        catch (IllegalStateException e)
        {
            throw new SQLException(e);
        }
    }

    /**
     * Check if table exists using the given connection
     *
     * @param connection connection to the database
     * @param tableName the table name to search for
     * @return true - table found, false - not found
     */
    public static boolean tableExists(Connection connection, String tableName) throws SQLException {
        String catalog = null;
        String schema = null;
        // The driver type comes from the current configuration, not from the given connection.
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        DatabaseConfigInfo dbInfo = new DatabaseConfigLoader().loadConfig(current);

        switch (dbInfo.getDriver()) {
            case inetora:
                // For inetora, the lookup is narrowed to the schema named after the login user.
                schema = dbInfo.getUser();
                break;
            case mysql:
            case mariadb:
                // For MySQL and MariaDB, the lookup is narrowed to the connection's current
                // catalog. For other drivers both stay null, which JDBC treats as not narrowing
                // the search.
                catalog = connection.getCatalog();
                break;
            default:
                break;
        }

        try (ResultSet tableResults =
                connection.getMetaData().getTables(catalog, schema, tableName, null)) {
            // True if at least one matching table row exists.
            return tableResults.next();
        }
    }
}
