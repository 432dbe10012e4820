package com.inet.helpdesk.plugins.swingclient.notification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.inet.helpdesk.core.servlets.rpc.AbstractPacketHandler;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Answers the notification requests of the desktop client when the notification plugin is not loaded: there are
 * never unread notifications.
 */
public class DummyGetUnreadNotificationsPacketHandler extends AbstractPacketHandler<Void, Map<String, List<Map<String, String>>>> {

    @Override
    public String getCommand() {
        return GetUnreadNotificationsPacketHandler.COMMAND;
    }

    @Override
    protected Map<String, List<Map<String, String>>> handle( HttpServletRequest request, Void input ) {
        return GetUnreadNotificationsPacketHandler.createResponse( new ArrayList<>() );
    }
}
