package com.inet.dbupdater.databases;

import java.sql.Connection;
import java.sql.SQLException;

import com.inet.dbupdater.dbconnection.DBConnection;

/**
 * Microsoft Access, through ODBC: one file is one database.
 */
public class DatabaseInfosMsAccess extends DatabaseInfos {

    /**
     * @param dbcon the connection
     */
    public DatabaseInfosMsAccess( DBConnection dbcon ) {
        super( dbcon );
    }

    @Override
    public void activateDatabase( DBConnection wrappedConnection, Connection connection, String databaseName ) throws SQLException {
        // the file is the database
    }

    @Override
    public String getDBMSTypeName() {
        return "ACCESS";
    }

    @Override
    public int getTypeID() {
        return DatabaseInfoFactory.MS_ACCESS;
    }
}
