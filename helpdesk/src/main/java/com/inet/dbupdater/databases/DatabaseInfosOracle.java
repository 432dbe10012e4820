/*
 * Describes Oracle for the updater, where a database name selects a schema: activation sets the
 * connection's schema, and column types map to Oracle's number, nvarchar2, nclob, date and blob
 * types, with the rest left to the inherited mapping. Sequences are read from the current user's
 * sequence view.
 */
package com.inet.dbupdater.databases;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import com.inet.dbupdater.dbconnection.DBConnection;

/**
 * Oracle: a database is a user's schema.
 */
public class DatabaseInfosOracle extends DatabaseInfos {

    /**
     * @param dbcon the connection
     */
    public DatabaseInfosOracle( DBConnection dbcon ) {
        super( dbcon );
    }

    @Override
    public void activateDatabase( DBConnection wrappedConnection, Connection connection, String databaseName ) throws SQLException {
        // The name is upper-cased before use, so helpdesk selects the schema HELPDESK; the wrapper
        // argument is not used here.
        connection.setSchema( databaseName.toUpperCase() );
    }

    @Override
    public String getCurrentSchema() throws SQLException {
        // Reads the schema from the shared DBConnection, not from a connection that was passed to
        // activateDatabase.
        return getDBConnection().getConnection().getSchema();
    }

    @Override
    public String getDestDataType( int datatype, int size, int scale, String originalName, boolean identity ) throws SQLException {
        switch( datatype ) {
            case Types.BIT:
            case Types.BOOLEAN:
                return "number(1)";
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return "number(10)";
            case Types.BIGINT:
                return "number(19)";
            case Types.VARCHAR:
            case Types.NVARCHAR:
                // A size of zero or below is raised to 1, so size 0 gives nvarchar2(1).
                return "nvarchar2(" + Math.max( size, 1 ) + ")";
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
            case -10:
                return "nclob";
            case Types.TIMESTAMP:
            case Types.DATE:
                return "date";
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BLOB:
                return "blob";
            default:
                // None of the mappings here add an identity clause, and the inherited mapping is
                // also asked without one.
                return super.getDestDataType( datatype, size, scale, originalName, false );
        }
    }

    @Override
    public ResultSet getSequences() throws SQLException {
        return getDBConnection().executeQuery( "SELECT SEQUENCE_NAME, LAST_NUMBER FROM USER_SEQUENCES" );
    }

    @Override
    public String getDBMSTypeName() {
        return "Oracle";
    }

    @Override
    public int getTypeID() {
        return DatabaseInfoFactory.ORACLE;
    }
}
