package com.inet.helpdesk.plugins.push.server;

import com.inet.annotations.InternalApi;
import com.inet.http.servlet.ClientLocale;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * Access Device Token storage.
 *
 */

@InternalApi
public interface UserDeviceTokenConnector
{

    /**
     * Table containing the push tokens.
     */
    public static final String TBL_IOSPUSH_TOKENS = "tblIOSPushTokens";

    /**
     * IOS push token.
     */
    static final String COLUMN_DEVICE_TOKENS = "deviceTokens";

    /**
     * Language of the user.
     */
    static final String COLUMN_USER_LANG = "sprID";

    /**
     * Holds one user's push tokens and the language stored with them.
     */
    public class DeviceTokenInfo {

        private List<String> pushTokens;
        private String userLang;

        public DeviceTokenInfo(List<String> pushTokens, String userLang)
        {
            this.pushTokens = pushTokens;
            this.userLang = userLang;
        }

        public List<String> getPushTokens()
        {
            // The list is returned as given, not copied;
            // UserDeviceTokenConnectorImpl.addDeviceToken changes it in place.
            return pushTokens;
        }

        public String getUserLang()
        {
            // A null language falls back to the calling thread's client locale, so the result
            // depends on the thread that calls this.
            return(userLang == null) ? ClientLocale.getThreadLocale().getLanguage() : userLang;
        }
    }

    /**
     * Gets the DeviceToken-Info for one user.
     * 
     * @param userID
     *            the ID of the user to grab tokens for
     * @return a new DeviceTokenInfo-instance with list of tokens for the user
     * @throws SQLException
     * @throws IOException
     */
    DeviceTokenInfo getDeviceTokenInfoFor( int userID ) throws IOException, SQLException;

    /**
     * Appends a new device token to an user account.
     * 
     * @param deviceToken
     * @param userID
     * @param userLang
     * @throws IOException
     * @throws SQLException
     */
    void addDeviceToken( String deviceToken, int userID, String userLang ) throws IOException, SQLException;

    /**
     * Removes a device token from the user it is stored for.
     * @param deviceToken
     * @throws IOException
     * @throws SQLException
     */
    public void removeDeviceToken( String deviceToken ) throws IOException, SQLException;

}
