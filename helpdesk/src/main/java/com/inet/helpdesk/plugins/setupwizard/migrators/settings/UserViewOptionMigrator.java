package com.inet.helpdesk.plugins.setupwizard.migrators.settings;

import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.setupwizard.api.SetupLogger;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Converts the view option bits in the user properties stored in tblUser.Properties.
 * @see #migrate(Connection)
 */
public class UserViewOptionMigrator
{


    /**
     * For each user, inserts a 1 at index 3 of EBViewOption and swaps the following two old bits,
     * and inserts a 1 at index 3 of AuthView while moving the old bit 3 behind the old bit 7.
     * @param connection the database connection
     */
    public void migrate( Connection connection )
    {
        // updateRow needs an updatable result set. If the driver rejects this, the SQLException is
        // logged and no row is converted.
        try( Statement s = connection.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE ))
        {
            try(ResultSet rs = s.executeQuery( "SELECT UsrID, Properties from tblUser" ))
            {
                while( rs.next() )
                {
                    Properties properties = UtilityFunctions.loadConfigProperties( rs.getBytes( "Properties" ) );

                    // A missing property gets this default and is converted too, for example
                    // "1111100000000101" becomes "11111100000000101". Each run inserts another
                    // bit, so the conversion must run only once.
                    String ebViewOption = properties.getProperty( "EBViewOption", "1111100000000101" );
                    // charAt(4) needs at least five characters; shorter values are left as they
                    // are.
                    if( ebViewOption.length() > 4)
                    {
                        properties.setProperty( "EBViewOption", ebViewOption.substring( 0, 3 ) + '1' + ebViewOption.charAt( 4 ) + ebViewOption.charAt( 3 ) + ebViewOption.substring( 5 ) );
                    }

                    String userViewAuth = properties.getProperty( "AuthView", "111111100000100" );
                    // substring(4, 8) needs at least eight characters. For example,
                    // "111111100000100" becomes "1111111110000100".
                    if( userViewAuth.length() > 7 )
                    {
                        properties.setProperty( "AuthView", userViewAuth.substring( 0, 3 ) + '1' + userViewAuth.substring( 4, 8 ) + userViewAuth.charAt( 3 ) + userViewAuth.substring( 8 ) );
                    }
                    try
                    {
                        rs.updateBytes( "Properties", UtilityFunctions.getEncodedBytesFromProperties( properties ) );
                        rs.updateRow();
                    }
                    catch( IllegalStateException e )
                    {
                        // ignored, the row keeps its old value
                    }
                }
            }
        }
        catch( SQLException e )
        {
            // Any SQL failure ends the loop for the remaining users. It is only logged, so the
            // caller sees no error.
            SetupLogger.LOGGER.error( e );
        }
    }



}
