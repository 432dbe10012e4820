/*
 * Describes Microsoft SQL Server for the updater: it supplies the SQL Server command factory,
 * switches the active database, quotes identifiers with double quotes and maps JDBC type codes to
 * SQL Server column types. Types without a rule of their own fall through to the inherited
 * mapping, and an identity suffix is then added to whichever type results.
 */
package com.inet.dbupdater.databases;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import com.inet.dbupdater.databases.commands.ICommandFactory;
import com.inet.dbupdater.databases.commands.MSSQLCommandFactory;
import com.inet.dbupdater.dbconnection.DBConnection;

/**
 * Microsoft SQL Server.
 */
public class DatabaseInfosMsSQL extends DatabaseInfos {

    /**
     * @param dbcon the connection
     */
    public DatabaseInfosMsSQL( DBConnection dbcon ) {
        super( dbcon );
    }

    @Override
    protected ICommandFactory createCommandFactory() {
        return new MSSQLCommandFactory( this );
    }

    @Override
    public void activateDatabase( DBConnection wrappedConnection, Connection connection, String databaseName ) throws SQLException {
        // The USE statement is built first but is only run when the wrapper holds this very
        // connection; for any other connection the catalog is set directly instead.
        String statement = "USE " + getQuote( databaseName );
        if( wrappedConnection != null && wrappedConnection.getConnection() == connection ) {
            wrappedConnection.execute( statement );
        } else {
            connection.setCatalog( databaseName );
        }
    }

    @Override
    protected String getIdentifierQuoteString() {
        return "\"";
    }

    @Override
    public String getDestDataType( int datatype, int size, int scale, String originalName, boolean identity ) throws SQLException {
        String type;
        switch( datatype ) {
            case Types.BOOLEAN:
                type = "bit";
                break;
            case Types.DOUBLE:
                type = "float";
                break;
            case Types.TIMESTAMP:
                type = "datetime";
                break;
            case Types.NVARCHAR:
                // Sizes above 4000 or not positive become max, so size 5000 or 0 gives
                // nvarchar(max) and size 200 gives nvarchar(200).
                type = "nvarchar(" + (size > 4000 || size <= 0 ? "max" : Integer.toString( size )) + ")";
                break;
            case Types.LONGVARCHAR:
            case Types.CLOB:
                type = "varchar(max)";
                break;
            case Types.LONGNVARCHAR:
            case Types.NCLOB:
            case -10:
                type = "nvarchar(max)";
                break;
            case Types.LONGVARBINARY:
            case Types.BLOB:
                type = "varbinary(max)";
                break;
            default:
                // The inherited mapping is asked without identity, so the suffix below is appended
                // exactly once.
                type = super.getDestDataType( datatype, size, scale, originalName, false );
        }
        return identity ? type + " IDENTITY(1,1)" : type;
    }

    @Override
    public String getDBMSTypeName() {
        return "Microsoft SQL Server";
    }

    @Override
    public int getTypeID() {
        return DatabaseInfoFactory.MS_SQL;
    }
}
