/*
 * Adapts the generic SQL key store to MySQL. setup issues CREATE TABLE IF NOT EXISTS, and putKey
 * relies on ON DUPLICATE KEY UPDATE against the identifier primary key to insert or replace a key
 * in one statement. Reading, removal, counters and the INSTR-based mail query are inherited from
 * SQLKeyDataAccessor, which also runs setup before handing out the first connection.
 */
package com.inet.helpdesk.plugins.pgp.server.dao;

import com.inet.helpdesk.core.data.ConnectionFactory;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class MySQLKeyDataAccessor extends SQLKeyDataAccessor {

    /**
     * Constructs a new instance using the given connection factory
     * to create database connections.
     *
     * @param connFactory a connection factory; must not be <code>null</code>
     */
    public MySQLKeyDataAccessor(ConnectionFactory connFactory) {
        super( connFactory );
    }


    @Override
    public void setup() throws SQLException {
        Connection connection = getConnection();
        Statement statement = null;
        try {
            statement = connection.createStatement();
            // Unlike the SQL Server and Oracle tables, pgpkey is NOT NULL here, so every row must
            // be written together with a key, as putKey does.
            statement.execute( "CREATE TABLE IF NOT EXISTS `" + TABLE_NAME +"` (" +
                                 "`identifier` VARCHAR(255) NOT NULL, " +
                                 "`pgpkey` MEDIUMTEXT NOT NULL," +
                                 "`counter` int(11) NOT NULL DEFAULT '0', " +
                                 "`change_timestamp` bigint(20) NOT NULL, " +
                                 "`use_timestamp` bigint(20) NOT NULL  DEFAULT '0', " +
                                 "PRIMARY KEY (`identifier`) " +
                                ") " +
                         " "
                         );
        } finally {
            if ( statement != null ) {
                statement.close();
            }
            connection.close();
        }
    }


    @Override
    public void putKey( String identifier, String key ) throws SQLException {

        Connection connection = getConnection();
        key = obfuscate( key );

        try {
            // On a duplicate identifier only pgpkey and change_timestamp are replaced, so counter
            // and use_timestamp keep their values. A new row gets their column defaults of 0.
            PreparedStatement prepareStatement
                    = connection.prepareStatement( "INSERT INTO `"+TABLE_NAME+"` (`identifier`,`pgpkey`,`change_timestamp`)" +
                                                   " VALUES (?,?,?)" +
                                                   " ON DUPLICATE KEY UPDATE " +
                                                   "`pgpkey`=VALUES(pgpkey),`change_timestamp`=VALUES(`change_timestamp`)"
                                                 );
            try {
                prepareStatement.setString( 1, identifier );
                prepareStatement.setClob( 2, new StringReader( key ) );
                prepareStatement.setLong( 3, System.currentTimeMillis() );
                prepareStatement.execute();
            } finally {
                prepareStatement.close();
            }
        }  finally {
            connection.close();
        }
    }
}
