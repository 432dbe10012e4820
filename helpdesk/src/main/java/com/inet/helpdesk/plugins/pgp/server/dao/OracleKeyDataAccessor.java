/*
 * Adapts the generic SQL key store to Oracle. setup counts matching rows in user_tables and
 * creates the table only when the count is zero. putKey writes in two statements: a MERGE that
 * settles the identifier and timestamp, then an UPDATE that sets the CLOB key. The INSTR-based
 * mail query, reading, counters and lazy setup come from SQLKeyDataAccessor.
 */
package com.inet.helpdesk.plugins.pgp.server.dao;

import com.inet.helpdesk.core.data.ConnectionFactory;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class OracleKeyDataAccessor extends SQLKeyDataAccessor {

    /**
     * Constructs a new instance using the given connection factory
     * to create database connections.
     *
     * @param connFactory a connection factory; must not be <code>null</code>
     */
    public OracleKeyDataAccessor(ConnectionFactory connFactory) {
        super( connFactory );
    }


    @Override
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "Query is created with static information which is not determined by user interaction.")
    public void setup() throws SQLException {

        Connection connection = getConnection();
        Statement statement = null;
        ResultSet rs = null;
        try {
            statement = connection.createStatement();
            // Oracle keeps unquoted table names in upper case, so the comparison uses
            // TABLE_NAME.toUpperCase(). COUNT(*) without grouping always yields exactly one row,
            // so the result of next() is not checked.
            rs = statement.executeQuery( "SELECT COUNT(*) FROM user_tables WHERE table_name = '"+TABLE_NAME.toUpperCase()+"'");
            rs.next();
            if ( rs.getInt( 1 ) == 0 ) {
                // pgpkey may be null, and counter and use_timestamp default to 0. This lets the
                // MERGE below insert a row before the key itself is set.
                String sql = "CREATE TABLE "+ TABLE_NAME+ " ( " +
                                       "identifier VARCHAR2(255) NOT NULL PRIMARY KEY, " +
                                       "pgpkey CLOB, " +
                                       "counter NUMBER(11) DEFAULT 0 NOT NULL, " +
                                       "change_timestamp NUMBER(20) NOT NULL, " +
                                       "use_timestamp NUMBER(20) DEFAULT 0 NOT NULL " +
                                       ")";
                statement.execute( sql );

            }
        } finally {
            if ( rs != null ) {
                rs.close();
            }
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

            // MERGE against dual inserts the row when the identifier is absent and otherwise only
            // refreshes change_timestamp, leaving counter and use_timestamp untouched.
            String sql = "MERGE INTO " + TABLE_NAME + " USING dual ON ( identifier = ? ) " +
                                 "WHEN MATCHED THEN UPDATE SET  change_timestamp = ?" +
                                 "WHEN NOT MATCHED THEN INSERT (identifier, change_timestamp) VALUES(?,?)";
            PreparedStatement prepareStatement = connection.prepareStatement( sql );
            try {
                prepareStatement.setString( 1, identifier );
                long ts = System.currentTimeMillis();
                prepareStatement.setLong( 2, ts );
                prepareStatement.setString( 3, identifier );
                prepareStatement.setLong( 4, ts );
                prepareStatement.execute();

                // The first statement is closed before the variable is reused, since the finally
                // block closes only the statement the variable refers to at that point.
                prepareStatement.close();
                // The key is written in a separate UPDATE, streamed through setClob, after the
                // MERGE has made sure the row exists.
                prepareStatement = connection.prepareStatement("UPDATE "+ TABLE_NAME +" SET pgpkey = ? WHERE identifier = ?" );
                prepareStatement.setClob( 1, new StringReader( key ) );
                prepareStatement.setString( 2, identifier );
                prepareStatement.execute();
            } finally {
                prepareStatement.close();
            }
        }  finally {
            connection.close();
        }
    }

}
