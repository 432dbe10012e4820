/*
 * Stores each user's push device tokens in one database row as a semicolon-joined string plus a
 * language code. Reads split that string into a list, and writes join it back and insert or update
 * the row through an updatable result set. addDeviceToken first removes the token from any row,
 * then appends it to the user's list, keeps only the newest five and writes the row.
 * removeDeviceToken finds a row whose token string contains the token and rewrites it without that
 * token. Every call opens its own connection from the ConnectionFactory.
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

class UserDeviceTokenConnectorImpl implements UserDeviceTokenConnector {
    
    /**
     * Upper bound on tokens kept per user; the oldest entries are dropped first.
     */
    private static final int MAX_DEVICE_TOKENS = 5;
            
    @Override
    public DeviceTokenInfo getDeviceTokenInfoFor(int userID) throws IOException, SQLException
    {
        try( Connection connection = getConnection() ) {
            try( PreparedStatement st = connection
                    .prepareStatement( "SELECT " + COLUMN_DEVICE_TOKENS + ", " + COLUMN_USER_LANG + " from "
                            + TBL_IOSPUSH_TOKENS + " where UserID = ?" ) )
            {
                st.setInt( 1, userID );
                ResultSet rs = st.executeQuery();
                // Only the first row is read, since writes update an existing row rather than
                // adding a second one.
                if ( rs.next() )
                {
                    String tokens = rs.getString( 1 );
                    String language = rs.getString( 2 );
                    return generateDeviceTokenInfoFrom(tokens, language);
                }
            }
        }
        // A user without a row gets an empty, modifiable list with language en, which
        // addDeviceToken appends to.
        return new DeviceTokenInfo(new ArrayList<>(), "en");
    }
    
    private DeviceTokenInfo generateDeviceTokenInfoFrom(String tokens, String language) {
     
        List<String> tokenList = generateTokenListFrom(tokens);
        return new DeviceTokenInfo(tokenList, language);
    }
    
    private List<String> generateTokenListFrom(String tokens) {

        List<String> tokenList = new ArrayList<String>();
        if (tokens != null) {

             // Example: a;b;c yields [a, b, c]; the stored placeholder ; yields an empty list
             // because split drops trailing empty strings.
             String[] deviceTokens = tokens.split( ";" );
             // Copied into an ArrayList because Arrays.asList has a fixed size, and callers add
             // and remove entries.
             tokenList = new ArrayList<String>(Arrays.asList(deviceTokens));    
        }
        
        return tokenList;
    }
    
    protected Connection getConnection() throws SQLException
    {
        // Looked up on every call, so no connection is kept between operations.
        ConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
        return connectionFactory.getConnection();
    }
    
    @Override
    public void addDeviceToken(String deviceToken, int userID, String userLang) throws IOException, SQLException {
        // delete it from potential other places...
        removeDeviceToken(deviceToken);
        
        // The removal just before moves a token that was stored for another user to this user
        // only. It also takes the token out of this user's own list, so the contains check below
        // normally finds nothing.
        List<String> oldTokens = getDeviceTokenInfoFor( userID ).getPushTokens();
        if (oldTokens.contains(deviceToken)) {
            
            // nothing to do...
            return;
        }

        oldTokens.add( deviceToken );
        // Example: five stored tokens plus the new one give six, and subList(1, 6) keeps the
        // newest five. At exactly five, the sublist is the whole list.
        if (oldTokens.size() >= MAX_DEVICE_TOKENS) {
            
            // only "last" 5 tokens needed
            oldTokens = oldTokens.subList( oldTokens.size()-MAX_DEVICE_TOKENS, oldTokens.size() );
        }
        
        // store them in database again...
        updateUserWithTokens( userID, oldTokens, userLang );
    }

    private void updateUserWithTokens( int userID, List<String> tokens, String userLang ) throws SQLException
    {
        // Without a given language, the current thread's locale language is stored.
        if ( userLang == null )
        {
            userLang = ClientLocale.getThreadLocale().getLanguage();
        }
        // rejoin tokens with ; and store them in database again...
        String newTokenString = tokens.stream().collect( Collectors.joining( ";" ) );
        // store a single separator instead of an empty string
        if ( newTokenString.trim().isEmpty() )
        {
            newTokenString = ";";
        }

        // The query is scroll-sensitive and updatable, so the row is inserted or changed through
        // the result set itself, without separate INSERT or UPDATE statements.
        try (Connection con = getConnection();
                PreparedStatement pst = con.prepareStatement( "SELECT * from " + TBL_IOSPUSH_TOKENS + " WHERE UserID = ?",
                        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE ))
        {
            pst.setInt( 1, userID );
            try (ResultSet rs = pst.executeQuery())
            {
                // Inserts a row when the user has none yet; otherwise it overwrites tokens and
                // language of the existing row.
                boolean hasRow = rs.next();
                if ( !hasRow )
                {
                    HDLogger.debug( "going to insert row for " + userID + ": " + newTokenString + ", " + userLang );
                    rs.moveToInsertRow();
                    rs.updateInt( "UserID", userID );
                    rs.updateString( COLUMN_DEVICE_TOKENS, newTokenString );
                    rs.updateString( COLUMN_USER_LANG, userLang );
                    rs.insertRow();
                }
                else
                {
                    HDLogger.debug( "found row for " + userID + ": " + rs.getString( COLUMN_DEVICE_TOKENS ) );
                    rs.updateString( COLUMN_DEVICE_TOKENS, newTokenString );
                    rs.updateString( COLUMN_USER_LANG, userLang );
                    rs.updateRow();
                }
            }
        }
        
    }


    @Override
    public void removeDeviceToken(String deviceToken) throws IOException, SQLException {
        // find the user row containing the token and delete the token from it

        try( Connection connection = getConnection() ) {
            try( PreparedStatement st = connection
                    .prepareStatement( "SELECT userId, " + COLUMN_USER_LANG + ", " + COLUMN_DEVICE_TOKENS + " FROM "
                            + TBL_IOSPUSH_TOKENS + " WHERE " + COLUMN_DEVICE_TOKENS + " LIKE ?" ) )
            {
                // The match is a substring search on the joined token string, and only the first
                // matching row is rewritten.
                st.setString( 1, "%" + deviceToken + "%" );
                ResultSet rs = st.executeQuery();
                if (rs.next()) {
                    
                    int userId = rs.getInt( 1 );
                    String userLang = rs.getString( 2 );
                    String deviceTokens = rs.getString( 3 );
                    List<String> tokens = generateTokenListFrom(deviceTokens);
                    // Removes only entries equal to the token. A list that ends up empty is stored
                    // as the ; placeholder.
                    tokens.remove( deviceToken );
                    // store them again (in database)
                    updateUserWithTokens(userId, tokens, userLang);
                } else {
                    
                    // token is not stored for any user
                    HDLogger.debug( "device token " + deviceToken + " not found!!!" );
                }
            }
        }
    }
    
}
