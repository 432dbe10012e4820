package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.annotations.JsonData;

/**
 * The request data for the push token
 *
 */
@JsonData
public class DevicePushTokenRequestData extends AbstractRequestData {

    /**
     * Only deserialization fills these fields. No constructor or setter sets them.
     */
    private String deviceToken;

    /**
     * false when absent, so isDelete reports false unless the request sends true.
     */
    private boolean delete;

    /**
     * The request data for the push token
     */
    public DevicePushTokenRequestData() {
        // no parameter needed
    }

    /**
     * Get the device token
     *
     * @return the clients device token
     */
    public String getDeviceToken() {
        return deviceToken;
    }

    /**
     * Whether or not to remove the client from the push service
     *
     * @return true, if the client should be removed from the push service
     */
    public boolean isDelete() {
        return delete;
    }
}
