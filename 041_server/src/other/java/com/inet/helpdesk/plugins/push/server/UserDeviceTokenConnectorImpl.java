/*
 * Stores each user's push device tokens in tblIOSPushTokens, one row per UserID, with the tokens
 * joined by semicolons in deviceTokens and the language in sprID. Reads split that column back
 * into a mutable list. Adding a token first strips it from whatever row holds it, then appends it
 * to the user's list, keeps at most five, and writes the row. Removal finds a row whose
 * deviceTokens contains the token and rewrites it without that token. Each operation opens its own
 * connection from the registered ConnectionFactory.
 */
package com.inet.helpdesk.plugins.push.server;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Fulfills all interactions between the helpdesk database and the {@link UserDeviceTokenConnector} API.
 */
@SuppressWarnings( "resource" )
class UserDeviceTokenConnectorImpl implements UserDeviceTokenConnector
{

    /**
     * Upper bound on stored tokens per user; addDeviceToken drops the oldest entries beyond it.
     */
    private static final int MAX_DEVICE_TOKENS = 5;

    @Override
    public DeviceTokenInfo getDeviceTokenInfoFor( int userID ) throws IOException, SQLException
    {
        try( Connection connection = getConnection() )
        {
            try( PreparedStatement st = connection.prepareStatement(
                    "SELECT deviceTokens, sprID from tblIOSPushTokens" + " where UserID = ?" ) )
            {
                st.setInt( 1, userID );
                ResultSet rs = st.executeQuery();
                // Only the first matching row is used; further rows for the same user are ignored.
                if( rs.next() )
                {
                    String tokens = rs.getString( 1 );
                    String language = rs.getString( 2 );
                    return generateDeviceTokenInfoFrom( tokens, language );
                }
            }
        }
        // A user without a row gets an empty token list with language "en", so callers never
        // receive null.
        return new DeviceTokenInfo( new ArrayList<String>(), "en" );
    }

    private DeviceTokenInfo generateDeviceTokenInfoFrom( String tokens, String language )
    {
        List<String> tokenList = generateTokenListFrom( tokens );
        return new DeviceTokenInfo( tokenList, language );
    }

    private List<String> generateTokenListFrom( String tokens )
    {
        List<String> tokenList = new ArrayList<String>();
        if( tokens != null )
        {
            // Because String.split drops trailing empty strings, "a;b" gives [a, b] and the empty
            // marker ";" gives an empty list.
            String[] deviceTokens = tokens.split( ";" );
            // Copied into an ArrayList because the Arrays.asList view has a fixed size, and
            // addDeviceToken and removeDeviceToken change the list.
            tokenList = new ArrayList<String>( Arrays.asList( deviceTokens ) );
        }
        return tokenList;
    }

    /**
     * Gets a connection by using the actual {@link ConnectionFactory}.
     * 
     * @return The {@link Connection}
     * @throws SQLException
     */
    protected Connection getConnection() throws SQLException
    {
        ConnectionFactory connectionFactory = ServerPluginManager.getInstance()
                                                                 .getSingleInstance( ConnectionFactory.class );
        return connectionFactory.getConnection();
    }

    @Override
    public void addDeviceToken( String deviceToken, int userID, String userLang ) throws IOException, SQLException
    {
        // Removing the token from any row first means a device that switches users ends up stored
        // only for the new user.
        removeDeviceToken( deviceToken );
        List<String> oldTokens = getDeviceTokenInfoFor( userID ).getPushTokens();
        if( !oldTokens.contains( deviceToken ) )
        {
            oldTokens.add( deviceToken );
            // A user with 5 tokens who adds a sixth gets subList(1, 6), which keeps the newest 5;
            // at exactly 5 the sublist is the whole list and nothing changes.
            if( oldTokens.size() >= MAX_DEVICE_TOKENS )
            {
                oldTokens = oldTokens.subList( oldTokens.size() - MAX_DEVICE_TOKENS, oldTokens.size() );
            }
            updateUserWithTokens( userID, oldTokens, userLang );
        }
    }

    private void updateUserWithTokens( int userID, List<String> tokens, String userLang ) throws SQLException
    {
        // A null language falls back to the language of the current thread's client locale.
        if( userLang == null )
        {
            userLang = ClientLocale.getThreadLocale().getLanguage();
        }
        /* when removing all tokens, use one semicolon so that the old value
        does not remain */
        String newTokenString = tokens.stream().collect( Collectors.joining( ";" ) );
        // A stored ";" reads back through generateTokenListFrom as an empty list.
        if( newTokenString.trim().isEmpty() )
        {
            newTokenString = ";";
        }

        try( Connection con = getConnection() )
        {
            // A scrollable, updatable result set lets the same query either insert a new row or
            // update the existing one in place.
            try( PreparedStatement pst = con.prepareStatement( "SELECT * from tblIOSPushTokens WHERE UserID = ?",
                    ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE ) )
            {
                pst.setInt( 1, userID );
                try( ResultSet rs = pst.executeQuery() )
                {
                    boolean hasRow = rs.next();
                    // No row yet for this user, so a new one is inserted with the tokens and the
                    // language.
                    if( !hasRow )
                    {
                        HDLogger.debug( "going to insert row for " + userID + ": " + newTokenString + ", " + userLang );
                        rs.moveToInsertRow();
                        rs.updateInt( "UserID", userID );
                        rs.updateString( "deviceTokens", newTokenString );
                        rs.updateString( "sprID", userLang );
                        rs.insertRow();
                    }
                    else
                    {
                        HDLogger.debug( "found row for " + userID + ": " + rs.getString( "deviceTokens" ) );
                        rs.updateString( "deviceTokens", newTokenString );
                        rs.updateString( "sprID", userLang );
                        rs.updateRow();
                    }
                }
            }
        }
    }

    @Override
    public void removeDeviceToken( String deviceToken ) throws IOException, SQLException
    {
        try( Connection connection = getConnection() )
        {
            try( PreparedStatement st = connection.prepareStatement(
                    "SELECT userId, sprID, deviceTokens FROM tblIOSPushTokens WHERE deviceTokens LIKE ?" ) )
            {
                // Matches any row whose token string contains the token; only the first such row
                // is rewritten.
                st.setString( 1, "%" + deviceToken + "%" );
                ResultSet rs = st.executeQuery();
                if( rs.next() )
                {
                    int userId = rs.getInt( 1 );
                    String userLang = rs.getString( 2 );
                    String deviceTokens = rs.getString( 3 );
                    List<String> tokens = generateTokenListFrom( deviceTokens );
                    // Removes the first entry equal to the token. If the LIKE match was only a
                    // substring of a different token, nothing is removed and the row is written
                    // back unchanged.
                    tokens.remove( deviceToken );
                    // Rewrites the row with the language already stored for that user, so removal
                    // never changes sprID.
                    updateUserWithTokens( userId, tokens, userLang );
                }
                else
                {
                    HDLogger.debug( "device token " + deviceToken + " not found!!!" );
                }
            }
        }
    }
}
