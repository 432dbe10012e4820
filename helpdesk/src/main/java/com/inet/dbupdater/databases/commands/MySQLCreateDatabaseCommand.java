package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.DatabaseInfosMariaDB;
import com.inet.dbupdater.databases.DatabaseInfosMySQL;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.model.Node;

import java.sql.SQLException;

/**
 * Create a new database in MySQL.
 *
 */
public class MySQLCreateDatabaseCommand extends DefaultCreateDatabaseCommand {

    /**
     * These characters are rejected because MySQL maps database names to file system directories.
     */
    private static final char[] INVALID_CHARS = new char[]{ '.', '/', '\\', '\0' };

    private final String collation;

    private final String name_;

    private DatabaseInfos dbInfo_;

    /**
     * Create a new database in MySQL.
     *
     * @param dbInfo the database infos from constructor
     * @param databaseNode the database element with the new name
     */
    public MySQLCreateDatabaseCommand( DatabaseInfos dbInfo, Node databaseNode ) {
        super( dbInfo, databaseNode );
        // MariaDB is tested first, so its collation wins if the object is of both types.
        if( dbInfo instanceof DatabaseInfosMariaDB ) {
            collation = ((DatabaseInfosMariaDB)dbInfo).getDatabaseCreateCollation();
        } else if( dbInfo instanceof DatabaseInfosMySQL ) {
            collation = ((DatabaseInfosMySQL)dbInfo).getDatabaseCreateCollation();
        } else {
            // The fallback collation matches the utf8mb4 character set used in getSqlStatement().
            collation = "utf8mb4_unicode_ci";
            logger.error( "in create command with strange DatabaseInfos: " + dbInfo );
        }

        // The check covers the connection's database name, which createDBUser() puts into the
        // GRANT statements. The name_ taken from the node is not checked here.
        String dbName = dbInfo.getDBConnection().getDatabaseName();
        for( char c : INVALID_CHARS ) {
            int index = dbName.indexOf( c );
            if( index >= 0 ) {
                throw new IllegalArgumentException(
                    "Illegal character '" + c + "' at index " + index + " in database name '" + dbName + "'" );
            }
        }

        name_ = databaseNode.getParameter( IDatabaseInfos.DATABASE_PARAM.name.name() );
        dbInfo_ = dbInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void createDBUser( DatabaseInfos dbInfo, String accountUser, String accountPassword ) throws SQLException {
        // the next statements ignore errors about users that already exist instead of checking this before.
        DBConnection dbCon = dbInfo.getDBConnection();
        // single quotes are doubled to keep the values inside the SQL string literals
        String quotedUser = accountUser == null ? null : accountUser.replace( "'", "''" );
        String quotedPassword = accountPassword == null ? null : accountPassword.replace( "'", "''" );
        try {
            // MySQL identifies an account by user and host, so one account is created for
            // localhost and one for any host ('%'). The second argument is the log text with the
            // password masked.
            dbCon.executeUpdate( String.format( "CREATE USER '%s'@'localhost' IDENTIFIED BY '%s'", quotedUser,
                quotedPassword ),
                String.format( "CREATE USER '%s'@'localhost' IDENTIFIED BY 'xxxxxxxx'", quotedUser ) );
        } catch( SQLException ex ) {
            // The driver may place the server's "CREATE USER failed" text in the message, in
            // toString() or in the cause, so all three are checked. Each CREATE is checked on its
            // own, so an existing localhost account does not stop the '%' account.
            if( !isCreateUserFailed( ex ) ) {
                throw ex;
            }
            logger.debug( String.format(
                "Login %s already exist - no problem, but if the password is different, then you cannot connect after update.",
                accountUser ) );
        }
        try {
            dbCon.executeUpdate( String.format( "CREATE USER '%s'@'%%' IDENTIFIED BY '%s'", quotedUser, quotedPassword ),
                String.format( "CREATE USER '%s'@'%%' IDENTIFIED BY 'xxxxxxxx'", quotedUser ) );
        } catch( SQLException ex ) {
            if( !isCreateUserFailed( ex ) ) {
                throw ex;
            }
        }
        String dbName = dbInfo.getQuoteIdentiferIfNeeded( dbCon.getDatabaseName() );
        // The GRANTs run whether or not the accounts were new.
        dbCon.executeUpdate( String.format( "GRANT ALL PRIVILEGES ON %s.* TO '%s'@'localhost'", dbName, quotedUser ) );
        dbCon.executeUpdate( String.format( "GRANT ALL PRIVILEGES ON %s.* TO '%s'@'%%'", dbName, quotedUser ) );
        // FLUSH PRIVILEGES reloads the grant tables so the new rights take effect.
        dbCon.execute( "FLUSH PRIVILEGES" );
    }

    /**
     * The driver may place the server's "CREATE USER failed" text in the message, in toString() or in the cause, so
     * all three are checked.
     * @param ex the exception of a CREATE USER statement
     * @return true if the account already exists
     */
    private static boolean isCreateUserFailed( SQLException ex ) {
        return ex.getMessage().contains( "CREATE USER failed" ) || ex.toString().contains( "CREATE USER failed" )
            || (ex.getCause() != null && ex.getCause().getMessage().contains( "CREATE USER failed" ));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSqlStatement() {
        try {
            return "CREATE DATABASE " + dbInfo_.getQuoteIdentiferIfNeeded( name_ ) + " CHARACTER SET utf8mb4 COLLATE " + collation;
        } catch( SQLException e ) {
            // If quoting fails, the name is used as given.
            return "CREATE DATABASE " + name_ + " CHARACTER SET utf8mb4 COLLATE " + collation;
        }
    }
}
