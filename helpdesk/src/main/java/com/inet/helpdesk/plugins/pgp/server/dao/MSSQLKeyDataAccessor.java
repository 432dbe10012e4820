package com.inet.helpdesk.plugins.pgp.server.dao;

import com.inet.helpdesk.core.data.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

public class MSSQLKeyDataAccessor extends SQLKeyDataAccessor {

    /**
     * Constructs a new instance using the given connection factory
     * to create database connections.
     *
     * @param connFactory a connection factory; must not be <code>null</code>
     */
    public MSSQLKeyDataAccessor(ConnectionFactory connFactory) {
        super( connFactory );
    }


    @Override
    public void setup() throws SQLException {

        Connection connection = getConnection();
        Statement statement = null;
        ResultSet rs = null;
        try {
            statement = connection.createStatement();
            // The existence check compares against a literal name equal to TABLE_NAME, so this
            // batch can run on every setup without failing once the table exists. pgpkey may be
            // null, and counter and use_timestamp default to 0.
            String sql = "IF " +
                            "(NOT EXISTS (SELECT * " +
                             "FROM INFORMATION_SCHEMA.TABLES " +
                             "WHERE TABLE_NAME = 'tblPluginPGPKeys')) " +
                         "BEGIN " +
                             "CREATE TABLE " + TABLE_NAME + " ( " +
                                "identifier VARCHAR(255) NOT NULL PRIMARY KEY, " +
                                "pgpkey  VARCHAR(MAX), " +
                                "counter INT DEFAULT 0 NOT NULL, " +
                                "change_timestamp BIGINT NOT NULL, " +
                                "use_timestamp BIGINT DEFAULT 0 NOT NULL " +
                            ") " +
                        "END";
            statement.execute( sql );
        } finally {
            if( rs != null ) {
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
            // The UPDATE runs first and the INSERT only when it touched no row, so an existing
            // identifier keeps its counter and use_timestamp. The batch has six placeholders
            // because identifier, key and timestamp appear in both statements.
            String sql = "UPDATE " + TABLE_NAME + " SET pgpkey=?, change_timestamp=? WHERE identifier=?\n" +
                     "IF @@ROWCOUNT = 0\n"  +
                     "   INSERT INTO  " + TABLE_NAME + " (identifier, pgpkey, change_timestamp) VALUES (?,?,?)";
            PreparedStatement prepareStatement = connection.prepareStatement( sql );
            try {
                // One timestamp feeds both branches, so the stored change time is the same
                // whichever statement takes effect.
                long ts = System.currentTimeMillis();
                prepareStatement.setString( 1, key );
                prepareStatement.setLong( 2, ts );
                prepareStatement.setString( 3, identifier );

                prepareStatement.setString( 4, identifier );
                prepareStatement.setString( 5, key  );
                prepareStatement.setLong( 6, ts );
                prepareStatement.execute();
            } finally {
                prepareStatement.close();
            }
        }  finally {
            connection.close();
        }
    }

    @Override
    public Collection<String> getAllMailIdentifiers() throws SQLException {
        Connection connection = getConnection();
        try {
            // This override replaces the inherited INSTR query with CHARINDEX. Only identifiers
            // containing '@' are returned, so the PRIVATE_KEY entry is left out.
            PreparedStatement prepareStatement = connection.prepareStatement( "SELECT identifier FROM "+TABLE_NAME +" WHERE CHARINDEX('@', identifier) > 0" );
            try {
                ResultSet resultSet = prepareStatement.executeQuery();
                Collection<String> result = new ArrayList<>();
                while( resultSet.next() ) {
                    String identifier = resultSet.getString( 1 );
                   result.add( identifier);
                }
                return result;
            } finally {
                prepareStatement.close();
            }
        }  finally {
            connection.close();
        }
    }
}
