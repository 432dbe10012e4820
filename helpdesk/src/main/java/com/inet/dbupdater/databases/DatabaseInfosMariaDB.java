package com.inet.dbupdater.databases;

import com.inet.dbupdater.dbconnection.DBConnection;

/**
 * MariaDB: the MySQL dialect.
 */
public class DatabaseInfosMariaDB extends DatabaseInfosMySQL {

    /**
     * @param dbcon the connection
     */
    public DatabaseInfosMariaDB( DBConnection dbcon ) {
        super( dbcon );
    }

    @Override
    public String getDBMSTypeName() {
        return "MariaDB";
    }
}
