// Stand-in for the platform's mobile push service (an outside service; not configured here), written from the program's calls; not the maker's code.
package com.inet.push.server.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import com.inet.config.ConfigKey;

/**
 * Sends push notifications to mobile apps through the push service; registered as extension by the platform.
 */
public interface PushService {

    /** Whether push notifications are active. */
    ConfigKey KEY_ACTIVATE_PUSH = new ConfigKey( "push.activate", "false", Boolean.class );

    /**
     * The service of this installation: no push service can be reached, so every send fails as not configured.
     */
    PushService NOT_CONFIGURED = ( title, message, appId, deviceTokens, additionalParams ) -> {
        throw new IOException( "The push service is not configured." );
    };

    /**
     * A device token is no longer valid.
     */
    class DeviceTokenInvalidException extends Exception {

        private final String deviceToken;

        /**
         * @param deviceToken the token
         */
        public DeviceTokenInvalidException( String deviceToken ) {
            super( "Invalid device token: " + deviceToken );
            this.deviceToken = deviceToken;
        }

        /**
         * @return the token
         */
        public String getDeviceToken() {
            return deviceToken;
        }
    }

    /**
     * @param title the title
     * @param message the text
     * @param appId the id of the app
     * @param deviceTokens the devices
     * @param additionalParams data for the app
     * @throws IOException if the service can't be reached or isn't configured
     * @throws DeviceTokenInvalidException if a token is invalid
     */
    void sendPushNotification( String title, String message, String appId, ArrayList<String> deviceTokens, HashMap<String, String> additionalParams )
                    throws IOException, DeviceTokenInvalidException;
}
