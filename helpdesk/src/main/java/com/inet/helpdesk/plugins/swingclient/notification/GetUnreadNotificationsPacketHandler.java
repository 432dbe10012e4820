package com.inet.helpdesk.plugins.swingclient.notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.inet.helpdesk.core.servlets.rpc.AbstractPacketHandler;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notification.NotificationGroup;
import com.inet.notification.NotificationManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Hands the desktop client the unread notifications of the current user (command
 * {@value #COMMAND}), each as map of its properties, and marks them as read.
 */
public class GetUnreadNotificationsPacketHandler extends AbstractPacketHandler<Void, Map<String, List<Map<String, String>>>> {

    /** The command of the desktop client. */
    static final String COMMAND = "hdapplication_getunreadnotifications";

    @Override
    public String getCommand() {
        return COMMAND;
    }

    @Override
    protected Map<String, List<Map<String, String>>> handle( HttpServletRequest request, Void input ) {
        List<Map<String, String>> unread = new ArrayList<>();
        GUID userId = UserManager.getInstance().getCurrentUserAccountID();
        if( userId != null ) {
            for( Notification notification : NotificationManager.getInstance().getNotifications( userId ) ) {
                if( notification.isRead() ) {
                    continue;
                }
                Map<String, String> properties = new HashMap<>();
                properties.put( "title", notification.getTitle() == null ? "" : notification.getTitle() );
                properties.put( "message", notification.getMessage() == null ? "" : notification.getMessage() );
                if( notification.getTargetUrl() != null ) {
                    properties.put( "targetURL", notification.getTargetUrl() );
                }
                properties.put( "grouping", getGroupDisplayName( notification ) );
                if( notification.getGroupingKey() != null ) {
                    properties.put( "groupingKey", notification.getGroupingKey() );
                }
                properties.put( "critical", Boolean.toString( notification.isCritical() ) );
                unread.add( properties );
                notification.setRead( true );
                if( notification.getId() != null ) {
                    // a generator's notification is made anew on each reading: the manager keeps it read
                    NotificationManager.getInstance().markAsRead( userId, notification.getId() );
                }
            }
        }
        return createResponse( unread );
    }

    /**
     * The name that the client's notification window shows in its title.
     * @param notification the notification
     * @return the display name of the registered group of the notification's grouping key, else the notification's title
     */
    private static String getGroupDisplayName( Notification notification ) {
        for( NotificationGroup group : ServerPluginManager.getInstance().get( NotificationGroup.class ) ) {
            if( Objects.equals( group.getExtensionName(), notification.getGroupingKey() ) ) {
                return group.getDisplayName();
            }
        }
        return notification.getTitle() == null ? "" : notification.getTitle();
    }

    /**
     * Creates the response as the client reads it.
     * @param unread the unread notifications
     * @return the response
     */
    static Map<String, List<Map<String, String>>> createResponse( List<Map<String, String>> unread ) {
        Map<String, List<Map<String, String>>> response = new HashMap<>();
        response.put( "unreadNotifications", unread );
        return response;
    }
}
