package com.inet.dbupdater.databases;

import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.logging.LogManager;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Factory to create the {@link DatabaseInfos} class based on jdbc connection.
 *
 */
public class DatabaseInfoFactory
{

    /**
     * Type ids returned by getDatabaseType; a null name gives -1 instead.
     */
    public static final int GENERIC = 0;

    public static final int SMALLSQL = 1;

    public static final int MS_ACCESS = 2;

    public static final int MS_SQL = 3;

    public static final int MYSQL = 4;

    public static final int ORACLE = 5;

    public static final int MARIADB = 6;

    /**
     * A null connection is reported as SQLException, so callers can use the same fallback as for
     * other metadata failures.
     */
    public static int getDatabaseType( Connection con ) throws SQLException
    {
        if( con == null )
        {
            throw new SQLException( "Database connection not available." );
        }

        String db = con.getMetaData().getDatabaseProductName();
        return getDatabaseType( db );
    }

    /**
     * Get the DBMS type for a DMBS type stored in a database.
     * 
     * @param db
     *            the database name.
     * @return the type id of the internal database representation.
     */
    public static int getDatabaseType( String db )
    {
        if( db == null )
        {
            // -1 matches no constant, so getDatabaseInfos falls back to the generic infos.
            return -1;
        }
        // Matching ignores case, so "MySQL" and "MYSQL" give the same type.
        db = db.toUpperCase();
        if( "SMALLSQL".equals( db ) )
        {
            return SMALLSQL;
        }
        if( "ACCESS".equals( db ) )
        {
            return MS_ACCESS;
        }
        if( "MICROSOFT SQL SERVER".equals( db ) )
        {
            return MS_SQL;
        }
        if( "MYSQL".equals( db ) )
        {
            return MYSQL;
        }
        // MariaDB is reported as MYSQL; getDatabaseInfos tells it apart again by the live product
        // name.
        if( "MARIADB".equals( db ) )
        {
            return MYSQL;
        }
        // Prefix match, so any product name starting with Oracle maps to ORACLE.
        if( db.startsWith( "ORACLE" ) )
        {
            return ORACLE;
        }
        return GENERIC;
    }

    /**
     * Create an instance of the {@link DatabaseInfos} that matches with current connection type.
     *
     * @param databaseType the type of the database
     * @param dbcon the {@link DBConnection} instance
     * @return the {@link DatabaseInfos}
     */
    public static DatabaseInfos getDatabaseInfos( int databaseType, DBConnection dbcon )
    {
        switch( databaseType )
        {
            case MS_ACCESS :
                return new DatabaseInfosMsAccess( dbcon );
            case MS_SQL :
                return new DatabaseInfosMsSQL( dbcon );
            case MYSQL :
                try
                {
                    // Any link of the metadata chain may be missing. Without a live connection,
                    // MySQL infos are returned.
                    if( dbcon != null && dbcon.getConnection() != null && dbcon.getConnection().getMetaData() != null
                        && dbcon.getConnection().getMetaData().getDatabaseProductName() != null )
                    {
                        String productName = dbcon.getConnection().getMetaData().getDatabaseProductName();
                        // Unlike getDatabaseType, this check is case-sensitive.
                        if( productName.contains( "Maria" ) )
                        {
                            return new DatabaseInfosMariaDB( dbcon );
                        }
                    }
                }
                catch( SQLException e )
                {
                    LogManager.getLogger( "DB Updater" ).error( e );
                }
                return new DatabaseInfosMySQL( dbcon );
            case MARIADB :
                return new DatabaseInfosMariaDB( dbcon );
            case ORACLE :
                return new DatabaseInfosOracle( dbcon );
            case GENERIC :
            default :
                return new DatabaseInfos( dbcon );
        }
    }
}
