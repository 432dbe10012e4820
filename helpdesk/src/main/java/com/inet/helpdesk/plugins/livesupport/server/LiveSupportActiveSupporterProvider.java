package com.inet.helpdesk.plugins.livesupport.server;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ExpandableHttpSessionListener;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provider for current active supporters.
 */
public class LiveSupportActiveSupporterProvider {

    /**
     * 15 * 60000 ms = 900000 ms, which is 15 minutes.
     */
    private static final int INACTIVE_TIMEOUT = 15 * 60000; // 15 minutes

    /**
     * Get a list of Responsible Users for a TicketId.
     * 
     * @param ticketId id of the ticket.
     * @return List<GUID> - List of responsible User IDs
     */
    public static List<GUID> getResponsibleUsersForTicket(@Nonnull Integer ticketId) {
        // The ticket is read with the system reader. An unknown id gives an empty list rather than
        // an exception.
        TicketVO ticketVO = TicketManager.getReaderForSystem().getTicket( ticketId );
        if( ticketVO == null ) {
            return Collections.emptyList();
        }
        // The resource may be null here. In that case the dispatcher rule below applies.
        GUID resource = ticketVO.getFieldOrAttributeValue( Tickets.FIELD_RESOURCE_GUID );
        return getResponsibleUsersForResource( resource );
    }

    /**
     * Get a list of responsible users of a resource.
     * 
     * @param resource resource id
     * @return List<GUID> - List of responsible User IDs
     */
    public static List<GUID> getResponsibleUsersForResource(GUID resource) {
        Optional<@Nonnull UserGroupInfo> findFirst  = Optional.empty();
        if( resource != null ) {
            findFirst = UserGroupManager.getInstance().getGroups( HDUsersAndGroups.RESOURCE )
                                        .stream()
                                        .filter( g -> resource.equals( g.getID() ) )
                                        .findFirst();
        }
        // The group stays null when no resource is given or when no resource group has this id.
        @Nullable
        UserGroupInfo resourceGroup = findFirst.isPresent() ? findFirst.get() : null;

        HashSet<GUID> users = getActiveUsers();
        // Active users are filtered in place. The result holds each user only once.
        users.removeIf( u -> {
            // Without a resource, only dispatchers are kept. A user whose account cannot be found
            // is also kept, because the filter returns false for it.
            if( resourceGroup == null ) {
                UserAccount account = UserManager.getInstance().getUserAccount( u );
                // dispatchers are responsible if no resource is known
                return account != null ? !HDUsersAndGroups.isDispatcher( account ) : false;
            }
            // With a resource, a user is kept who can write in that resource or who holds the
            // global read/write permission for ticket resources.
            return !(HDUsersAndGroups.hasWritePermissionInResource( u, resourceGroup )
                     || SystemPermissionChecker.hasAnyPermission( u, HdPermissions.TICKET_RESOURCES_READ_WRITE ));
        } );
        return new ArrayList<>( users );
    }

    /**
     * Returns all currently active users.
     *
     * @return the IDs of all users with a recently accessed session
     */
    private static HashSet<GUID> getActiveUsers()
    {
        HashSet<GUID> ids = new HashSet<>();
        // A session counts as active if it was accessed within the timeout. For example, at now =
        // 1,000,000 ms the limit is 100,000 ms.
        long inactiveLimit = System.currentTimeMillis() - INACTIVE_TIMEOUT;
        Collection<HttpSession> activeSessions = ExpandableHttpSessionListener.getActiveSessions();
        for( HttpSession httpSession : activeSessions )
        {
            try
            {
                // On an invalidated session, getLastAccessedTime throws IllegalStateException,
                // which is caught below.
                if( httpSession.getLastAccessedTime() >= inactiveLimit )
                {
                    Object loginProcessor = LoginManager.getLoginProcessor( httpSession );
                    if( loginProcessor instanceof LoginProcessor )
                    {
                        GUID userAccountID = ((LoginProcessor)loginProcessor).getUserAccountID();
                        if( userAccountID != null )
                        {
                            // The HashSet collapses users with several sessions into one entry.
                            ids.add( userAccountID );
                        }
                    }
                }
            }
            catch( final IllegalStateException ex )
            {
                // the session was already invalidated
                // this is not a problem, because we check only active users
            }
        }
        return ids;
    }
}
