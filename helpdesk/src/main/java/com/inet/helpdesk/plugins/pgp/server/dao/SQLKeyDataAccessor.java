package com.inet.helpdesk.plugins.pgp.server.dao;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.plugins.pgp.shared.KeyInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * A generic implementation of {@link KeyDataAccessor} which accesses a
 * SQL database to store the keys. Platform specific features are implemented
 * in the subclasses.
 *
 */
@SuppressFBWarnings(value = "HARD_CODE_KEY", justification = "key used only for obfuscation")
public abstract class SQLKeyDataAccessor implements KeyDataAccessor {

    public static final String TABLE_NAME = "tblPluginPGPKeys";

    /**
     * Guarded by this instance's monitor in getConnection. It is true while setup is running or
     * after setup has succeeded.
     */
    private boolean alreadySetup;

    private static final int OBFUSCATE_LAST_CHAR = '~';

    private static final int OBFUSCATE_FIRST_CHAR = ' ';

    /**
     * Size of the printable ASCII range from space to tilde: 126 - 32 + 1 = 95.
     */
    private static final int OBFUSCATE_CHARS = OBFUSCATE_LAST_CHAR - OBFUSCATE_FIRST_CHAR + 1;

    // placeholder key, to be replaced with the real obfuscation key
    private static final byte[] OBFUSCATION_KEY = new byte[]{
        1, 2, 3, 4, 5, 6, 7, 8
    };

    private ConnectionFactory connFactory;

    /**
     * Constructs a new instance using the given connection factory
     * to create database connections.
     *
     * @param connFactory a connection factory; must not be <code>null</code>
     */
    public SQLKeyDataAccessor(ConnectionFactory connFactory) {
        this.connFactory = connFactory;
    }


    @Override
    public Collection<String> getAllMailIdentifiers() throws SQLException {
        Connection connection = getConnection();
        try {
            // Identifiers containing '@' count as mail addresses, which excludes
            // PRIVATE_KEY_IDENTIFIER. An empty table gives an empty collection.
            PreparedStatement prepareStatement = connection.prepareStatement( "SELECT identifier FROM "+TABLE_NAME +" WHERE INSTR(identifier, '@') > 0" );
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


    @Override
    public String getKey( String identifier ) throws SQLException {
        Connection connection = getConnection();
        try {
            PreparedStatement prepareStatement = connection.prepareStatement( "SELECT pgpkey FROM " + TABLE_NAME + " WHERE identifier = ? " + " " );
            try {
                prepareStatement.setString( 1, identifier );
                ResultSet resultSet = prepareStatement.executeQuery();
                if( resultSet.next() ) {
                    return deobfuscate( resultSet.getString( 1 ) );
                }
                return null;
            } finally {
                prepareStatement.close();
            }
        }  finally {
            connection.close();
        }
    }


    @Override
    public void retrieveStats( String identifier, KeyInfo keyInfo ) throws SQLException {
        Connection connection = getConnection();
        try {
            PreparedStatement prepareStatement = connection.prepareStatement( "SELECT change_timestamp, use_timestamp, counter FROM " + TABLE_NAME + " WHERE identifier = ?" );
            try {
                prepareStatement.setString( 1, identifier );
                ResultSet resultSet = prepareStatement.executeQuery();
                // Without a matching row, keyInfo is left as it was.
                if( resultSet.next() ) {
                    keyInfo.setChangeTimestamp( resultSet.getLong( 1 ) );
                    keyInfo.setUseTimestamp( resultSet.getLong( 2 ) );
                    keyInfo.setUseCounter( resultSet.getInt( 3 ) );
                }
            } finally {
                prepareStatement.close();
            }
        }  finally {
            connection.close();
        }
    }


    @Override
    public boolean containsIdentifier( String identifier ) throws SQLException {
        Connection connection = getConnection();
        try
        {
            PreparedStatement prepareStatement = connection.prepareStatement( "SELECT 1 FROM " + TABLE_NAME + " WHERE identifier = ? " + " " );
            try
            {
                prepareStatement.setString( 1, identifier );
                ResultSet resultSet = prepareStatement.executeQuery();
                // Returns true when the query returned at least one row; the row content is never
                // read.
                return resultSet.next();
            } finally
            {
                prepareStatement.close();
            }
        } finally
        {
            connection.close();
        }
    }


    @Override
    public void removeKey( String identifier ) throws SQLException {
        Connection connection = getConnection();
        try
        {
            PreparedStatement prepareStatement = connection.prepareStatement( "DELETE FROM " + TABLE_NAME + " WHERE identifier = ? " + " " );
            try
            {
                prepareStatement.setString( 1, identifier );
                prepareStatement.execute( );
            } finally
            {
                prepareStatement.close();
            }
        } finally
        {
            connection.close();
        }
    }


    @Override
    public void incrementUseCounter( String identifier ) throws SQLException {
        Connection connection = getConnection();
        try
        {
            // Only an existing row is changed. For an unknown identifier the UPDATE matches
            // nothing, so no row is created.
            PreparedStatement prepareStatement = connection.prepareStatement( "UPDATE " + TABLE_NAME + " SET counter = counter + 1, use_timestamp = ? WHERE identifier = ? " + " " );
            try
            {
                prepareStatement.setLong( 1,  System.currentTimeMillis() );
                prepareStatement.setString( 2, identifier );
                prepareStatement.execute( );
            } finally
            {
                prepareStatement.close();
            }
        } finally
        {
            connection.close();
        }
    }

    /**
     * Runs setup() lazily before a connection is handed out, until it has succeeded once per instance.
     */
    protected Connection getConnection() throws SQLException {
        synchronized( this ){
            // The flag is set before setup runs because the subclass setup methods call
            // getConnection themselves, and without it the nested call would enter setup again.
            // Java monitors are reentrant, so that nested call passes the synchronized block and
            // sees the flag already set.
            if (!alreadySetup ) {
                alreadySetup = true;
                boolean setupDone = false;
                try {
                    setup();
                    setupDone = true;
                } finally {
                    // When setup throws, the flag is cleared again so the next getConnection
                    // retries setup rather than handing out connections to a missing table.
                    if( !setupDone ) {
                        alreadySetup = false;
                    }
                }
            }
        }
        return connFactory.getConnection();
    }


    /**
     * Obfuscate a given string
     *
     * @param plain
     *            the string to obfuscate
     *
     * @return an obfuscated version of the original string
     */
    @SuppressFBWarnings(value = "PREDICTABLE_RANDOM", justification = "Only obfuscation, no encryption")
    public static String obfuscate( String plain ) {
        int runValue = new Random().nextInt( OBFUSCATE_CHARS ) + OBFUSCATE_FIRST_CHAR;
        StringBuilder sb = new StringBuilder();
        sb.append( (char)runValue );
        for( int i = 0; i < plain.length(); i++ ) {
            char c = plain.charAt( i );
            // Only printable ASCII is shifted, and the result stays within the 95-character range.
            // Other characters, such as line breaks, pass through unchanged, so the output is one
            // character longer than the input.
            if( (c >= OBFUSCATE_FIRST_CHAR) && (c <= OBFUSCATE_LAST_CHAR) ) {
                c = (char)((((c - OBFUSCATE_FIRST_CHAR + runValue + OBFUSCATION_KEY[i % OBFUSCATION_KEY.length])) % OBFUSCATE_CHARS) + OBFUSCATE_FIRST_CHAR);
            }
            runValue += c;
            sb.append( c );
        }

        return sb.toString();
    }

    /**
     * De-obfuscates a given string
     *
     * @param obfuscatedStr
     *            the string to de-obfuscate
     * @return a de-obfuscated version of the given string
     */
    public static String deobfuscate( String obfuscatedStr ) {
        StringBuilder sb = new StringBuilder();
        int runValue = obfuscatedStr.charAt( 0 );
        int n = obfuscatedStr.length() - 1;
        for( int i = 0; i < n; i++ ) {
            char oc = obfuscatedStr.charAt( 1 + i );
            char c = oc;
            if( (c >= OBFUSCATE_FIRST_CHAR) && (c <= OBFUSCATE_LAST_CHAR) ) {
                c = (char)((((c - OBFUSCATE_FIRST_CHAR - runValue - OBFUSCATION_KEY[i % OBFUSCATION_KEY.length]) % OBFUSCATE_CHARS) + OBFUSCATE_CHARS) % OBFUSCATE_CHARS
                        + OBFUSCATE_FIRST_CHAR);
            }
            runValue += oc;
            sb.append( c );
        }

        return sb.toString();
    }

}
