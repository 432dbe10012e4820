/*
 * Carries a JSON response's unread notifications as a list, each notification a map from string
 * keys to string values.
 */
package com.inet.helpdesk.dialogs.notification;

import com.inet.annotations.JsonData;

import java.util.List;
import java.util.Map;

/**
 * Response data holding the unread notifications.
 */
@JsonData
public class GetUnreadNotificationsResponseData {

    private List<Map<String, String>> unreadNotifications;

    private GetUnreadNotificationsResponseData() {
    }

    public List<Map<String, String>> getUnreadNotifications() {
        return unreadNotifications;
    }

}
