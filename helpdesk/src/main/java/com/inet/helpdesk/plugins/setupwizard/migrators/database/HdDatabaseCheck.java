package com.inet.helpdesk.plugins.setupwizard.migrators.database;

import com.inet.annotations.InternalApi;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Class to check the existence of tables in the hd database
 */
@InternalApi
public class HdDatabaseCheck {

    /**
     * Check if a table exists in the hd database
     * @param connectionFactory used factory for gaining a connection
     * @param tableName name of table to search
     * @return true if table exists, false if not
     */
    public static boolean tableExists( DatabaseConnectionFactory connectionFactory, String tableName ) throws ClassNotFoundException, SQLException {
        try( Connection connection = connectionFactory.getConnectionFromCurrentConfiguration() ) {
            return tableExists( connection, tableName );
        } catch( IllegalStateException e ) {
            // Missing database settings are reported as SQLException, so callers handle a single
            // failure type.
            throw new SQLException( e );
        }
    }

    /**
     * Check if a table exists in the given database
     * @param connection to the database in which the table should be search, should be the hd database
     * @param tableName name of table to search
     * @return true if table exists, false if not
     */
    public static boolean tableExists( Connection connection, String tableName ) throws SQLException {
        String catalog = null;
        String schemaPattern = null;
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        DatabaseConfigInfo dbInfo = new DatabaseSettingsExtractor().extract( current );
        // This requires HDS settings in the current configuration, because extract returns null
        // without them. Drivers other than these two search all catalogs and schemas.
        switch( dbInfo.getDriver() ) {
            case inetora: schemaPattern = dbInfo.getUser(); break;
            case mysql: catalog = connection.getCatalog(); break;
        }
        // This is true if any table of any type matches. tableName is a JDBC pattern, so "_" and
        // "%" act as wildcards.
        try( ResultSet tables = connection.getMetaData().getTables( catalog, schemaPattern, tableName, null ) ) {
            return tables.next();
        }
    }
}
