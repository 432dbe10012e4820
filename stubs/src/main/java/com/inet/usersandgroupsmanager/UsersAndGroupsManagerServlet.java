// Stand-in for the platform's users and groups application, written from the program's calls; not the maker's code.
package com.inet.usersandgroupsmanager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.PlainServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.CustomUserAction;
import com.inet.usersandgroups.api.ui.GroupDeactivationHandler;
import com.inet.usersandgroups.api.ui.GroupDeletionHandler;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.api.UserDeletionMessageProvider;

/**
 * The users and groups application at "/usersandgroups?method=...": it serves the service methods that the program
 * registers for it, and its own methods that hand a user or group to the program's registrations: the warnings before
 * a user is deleted, the custom user actions, and the deletion and deactivation handlers of the group types. Its own
 * methods need the manager's administration permission and take a {@link Request} as JSON. The stand-in serves no
 * pages.
 */
public class UsersAndGroupsManagerServlet extends AngularApplicationServlet {

    /**
     * The input of the methods.
     */
    public static class Request {

        private GUID                    userId;

        private GUID                    groupId;

        private String                  actionKey;

        private HashMap<String, String> data;
    }

    /**
     * @param name the name of the method
     * @param body the work, which gets an empty request where the call has none
     * @return a method on the user or group of the request
     */
    private static PlainServiceMethod<Request, Object> method( String name, PlainServiceMethod.Body<Request, Object> body ) {
        return new PlainServiceMethod<>( name, Request.class, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN, in -> body.run( in == null ? new Request() : in ) );
    }

    private static UserAccount user( Request in ) {
        UserAccount user = in.userId == null ? null : UserManager.getInstance().getUserAccount( in.userId );
        if( user == null ) {
            throw new ClientMessageException( "No user " + in.userId );
        }
        return user;
    }

    private static UserGroupInfo group( Request in ) {
        UserGroupInfo group = in.groupId == null ? null : UserGroupManager.getInstance().getGroup( in.groupId );
        if( group == null ) {
            throw new ClientMessageException( "No group " + in.groupId );
        }
        return group;
    }

    /**
     * Creates the application at "/usersandgroups" with its methods.
     */
    public UsersAndGroupsManagerServlet() {
        super( "/usersandgroups" );
        addServiceMethod( method( "usersandgroupsmanager_userdeletionmessages", in -> {
            UserAccount user = user( in );
            List<String> messages = new ArrayList<>();
            for( UserDeletionMessageProvider provider : DynamicExtensionManager.getInstance().get( UserDeletionMessageProvider.class ) ) {
                String message = provider.getUserDeletionMessage( user );
                if( message != null ) {
                    messages.add( message );
                }
            }
            return messages;
        } ) );
        addServiceMethod( method( "usersandgroupsmanager_customuseractions", in -> {
            UserAccount user = user( in );
            List<Map<String, String>> actions = new ArrayList<>();
            for( CustomUserAction action : DynamicExtensionManager.getInstance().get( CustomUserAction.class ) ) {
                if( action.isAvailable( user ) ) {
                    Map<String, String> entry = new LinkedHashMap<>();
                    entry.put( "key", action.getActionKey() );
                    entry.put( "label", action.getActionLabel() );
                    actions.add( entry );
                }
            }
            return actions;
        } ) );
        addServiceMethod( method( "usersandgroupsmanager_performcustomuseraction", in -> {
            UserAccount user = user( in );
            for( CustomUserAction action : DynamicExtensionManager.getInstance().get( CustomUserAction.class ) ) {
                if( action.getActionKey().equals( in.actionKey ) && action.isAvailable( user ) ) {
                    action.performUserAction( user );
                    return null;
                }
            }
            throw new ClientMessageException( "No action " + in.actionKey + " for " + user );
        } ) );
        addServiceMethod( method( "usersandgroupsmanager_deletegroup", in -> {
            UserGroupInfo group = group( in );
            for( GroupDeletionHandler handler : DynamicExtensionManager.getInstance().get( GroupDeletionHandler.class ) ) {
                if( handler.getGroupType().equals( group.getType() ) ) {
                    try {
                        handler.performDeletion( group, in.data );
                    } catch( GroupDeletionHandler.DeletionConflictException e ) {
                        throw new ClientMessageException( e.getMessage() );
                    }
                    return null;
                }
            }
            UserGroupManager.getInstance().deleteGroup( group.getID() );
            return null;
        } ) );
        addServiceMethod( method( "usersandgroupsmanager_deactivategroup", in -> {
            UserGroupInfo group = group( in );
            for( GroupDeactivationHandler handler : DynamicExtensionManager.getInstance().get( GroupDeactivationHandler.class ) ) {
                if( handler.getGroupType().equals( group.getType() ) ) {
                    handler.performDeactivation( group, in.data );
                    return null;
                }
            }
            UserGroupManager.getInstance().deactivateGroup( group.getID(), false );
            return null;
        } ) );
    }

    @Override
    public void handleGet( HttpServletRequest request, HttpServletResponse response, String subPath, HashMap<String, String> replacements )
                    throws IOException {
        response.sendError( HttpServletResponse.SC_NOT_FOUND );
    }
}
