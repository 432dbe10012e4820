/*
 * Serves the 16-pixel icon for a user group's type. It reads the "groupid" request parameter,
 * looks up that group, finds the plugin-registered group type definition whose type equals the
 * group's, and passes that definition's icon URL to AngularContentService for output. An
 * unparsable id, an unknown group or an unmatched type returns without the method writing anything
 * itself.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;
import java.util.List;

public class GetGroupIcon extends ServiceMethod<Void, Void> {

    @Override
    public Void invoke( HttpServletRequest req, HttpServletResponse resp, Void payload ) throws IOException {
        GUID groupID = null;
        try {
            // Only IllegalArgumentException from parsing is caught, so a malformed id ends the
            // call quietly.
            groupID = GUID.valueOf( req.getParameter( "groupid" ) );
        } catch( IllegalArgumentException iae ) {
            return null;
        }
        UserGroupInfo group = UserGroupManager.getInstance().getGroup( groupID );
        if( group != null ) {
            GroupType groupType = group.getType();
            List<GroupTypeDef> groupDefinitions = ServerPluginManager.getInstance().get( GroupTypeDef.class );
            // The first definition whose type matches is served, and later matches are never
            // reached.
            for( GroupTypeDef definition : groupDefinitions ) {
                if( groupType.equals( definition.getGroupType() ) ) {
                    URL iconURL = definition.getIconURL( 16 );
                    AngularContentService.serveStaticContent( req, resp, iconURL, "/ticketlist", true );
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public String getMethodName() {
        return "ticketlist.groupicon";
    }

    @Override
    public short getMethodType() {
        return 2;
    }
}
