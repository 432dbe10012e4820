/*
 * Gathers every per-user setting and permission flag the ticket list client needs before its first
 * load, and returns them in one response. Sorting is built in layers: a built-in default, then the
 * configured default for the user field, then the user's own stored value. If the result names a
 * column the user cannot see, it falls back to a visible one. The stored hidden dashboards and
 * dashboard order are decoded from JSON user fields. Then the permission checks run, and all of it
 * is copied into the response.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutDescription;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutManager;
import com.inet.helpdesk.plugins.ticketlist.server.data.InitialDataResponse;
import com.inet.helpdesk.plugins.ticketlist.server.data.Sorting;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketPageLayoutDescription;
import com.inet.helpdesk.plugins.ticketlist.server.ticketpagelayout.TicketPageLayoutManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ui.UserFieldsWithClientSettingManager;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles the initial request for all values the client
 * needs to be set before loading the TicketList.
 */
public class InitialData extends AbstractTicketListHandler<Void, InitialDataResponse> {

    /**
     * Read through get() on each request, so the response shows the current configured value.
     */
    private final static ConfigValue<Integer> askNewTicketDestination =  new ConfigValue<>( HDConfigKeys.ASK_NEW_TICKET_DESTINATION );
    /**
     * Sent to the client as the read duration, in seconds.
     */
    private final static ConfigValue<Integer> DELAY_READ_SECONDS =  new ConfigValue<>( HDConfigKeys.SET_READ_DELAY_SECONDS );

    @Override
    public String getMethodName() {
        return "ticketlist.initialdata";
    }

    @Override
    protected InitialDataResponse handleRequest( HttpServletRequest request, HttpServletResponse response, Void input, UserAccount currentUser ) throws ClientMessageException, ServerDataException {
        // Both layouts are looked up by the current user's ID, so each user gets their own layout.
        TicketListLayoutDescription ticketListLayout = TicketListLayoutManager.getInstance().getCurrentLayout(currentUser.getID());
        TicketPageLayoutDescription ticketPageLayout = TicketPageLayoutManager.getInstance().getCurrentLayout(currentUser.getID());

        String sortingSerialized = currentUser.getValue( TicketListServerPlugin.USERFIELD_TICKETLIST_SORTING );
        String sortingSerializedDefault = UserFieldsWithClientSettingManager.getInstance().getDefaultValueForUserField(TicketListServerPlugin.USERFIELD_TICKETLIST_SORTING);
        // The built-in default sorts by last-changed time; the false flag is passed as is to
        // Sorting. The configured default and then the user's stored sorting are merged onto it in
        // that order, and an empty field skips its step.
        Sorting sorting = new Sorting( Tickets.ATTRIBUTE_LAST_CHANGED.getKey(), false );
        if( !StringFunctions.isEmpty( sortingSerializedDefault ) ) {
            sorting.merge(new Json().fromJson( sortingSerializedDefault, Sorting.class));
        }
        if( !StringFunctions.isEmpty( sortingSerialized ) ) {
            sorting.merge(new Json().fromJson( sortingSerialized, Sorting.class));
        }

        String viewSpecificSortingSerialized = currentUser.getValue( TicketListServerPlugin.USERFIELD_TICKETLIST_VIEWSPECIFIC_SORTING );
        String viewSpecificSortingSerializedDefault = UserFieldsWithClientSettingManager.getInstance().getDefaultValueForUserField(TicketListServerPlugin.USERFIELD_TICKETLIST_VIEWSPECIFIC_SORTING);
        // The default map is added first and the user's map second, so a user entry replaces the
        // default entry for the same view key (HashMap.putAll semantics).
        HashMap<String,Sorting> viewSpecificSorting = new HashMap<>();
        if( !StringFunctions.isEmpty( viewSpecificSortingSerializedDefault ) ) {
            viewSpecificSorting.putAll( new Json().fromJson( viewSpecificSortingSerializedDefault, new JsonParameterizedType( HashMap.class, String.class, Sorting.class ) ));
        }
        if( !StringFunctions.isEmpty( viewSpecificSortingSerialized ) ) {
            viewSpecificSorting.putAll( new Json().fromJson( viewSpecificSortingSerialized, new JsonParameterizedType( HashMap.class, String.class, Sorting.class ) ));
        }

        List<String> fieldIdsVisibleForEnduser = Tickets.getFieldIdsVisibleForUser();
        // A null list means no visibility filtering is applied, and the merged sorting is kept as
        // it is.
        if( fieldIdsVisibleForEnduser != null) {
            // Legacy-case: If not all field the user sorts for are visible for this user, use default sorting value
            if (!fieldIdsVisibleForEnduser.contains(sorting.getColumnKey())) {
                // For example, a user whose stored sort column is hidden from them is reset to
                // last-changed, descending per the false flag.
                sorting = new Sorting(Tickets.ATTRIBUTE_LAST_CHANGED.getKey(), false);
            }
            // Legacy-case: if both fail, sort by ticketid!
            if (!fieldIdsVisibleForEnduser.contains(sorting.getColumnKey())) {
                sorting = new Sorting("ticketid", false);
            }
        }

        // Starts as an empty set, so the response never carries null when the user field is unset.
        Set<String> hiddenDashboards = new HashSet();
        String hiddenDashboardsString = currentUser.getValue( TicketListServerPlugin.USERFIELD_TICKETLIST_HIDDEN_DASHBOARDS );
        if( !StringFunctions.isEmpty( hiddenDashboardsString )) {
            hiddenDashboards = new Json().fromJson( hiddenDashboardsString, HashSet.class, String.class );
        }

        // Same pattern as above: an empty list unless the user stored a dashboard order.
        ArrayList<String> dashboardSorting = new ArrayList<>();
        String dashboardSortingString = currentUser.getValue( TicketListServerPlugin.USERFIELD_TICKETLIST_DASHBOARD_SORTING );
        if( !StringFunctions.isEmpty( dashboardSortingString )) {
            dashboardSorting = new Json().fromJson( dashboardSortingString, ArrayList.class, String.class );
        }

        String lastViewID = currentUser.getValue(TicketListServerPlugin.USERFIELD_TICKETLIST_LASTVIEW);
        boolean isSupporter = HDUsersAndGroups.isSupporter(currentUser);
        // A ticket editor is a resource member or anyone holding some read-write ticket resource
        // permission.
        boolean isTicketEditor = HDUsersAndGroups.isResourceMember(currentUser) || SystemPermissionChecker.hasAnyPermission( currentUser, HdPermissions.TICKET_RESOURCES_READ_WRITE );
        boolean canManageTemplates = SystemPermissionChecker.checkAccess( HdPermissions.TEMPLATE_DEFINITION );
        // 4 is the action id for creating a new ticket
        boolean canCreateNewTicket = TicketManager.getTicketActionChecker().checkCurrentUserHasPermissionToExecuteAction( 4 );

        InitialDataResponse initialDataResponse = new InitialDataResponse();
        initialDataResponse.setTicketListLayout(ticketListLayout);
        initialDataResponse.setTicketPageLayout(ticketPageLayout);
        initialDataResponse.setSorting(sorting);
        initialDataResponse.setViewSpecificSorting(viewSpecificSorting);
        initialDataResponse.setLastViewID(lastViewID);
        initialDataResponse.setSupporter(isSupporter);
        initialDataResponse.setTicketEditor( isTicketEditor );
        initialDataResponse.setCanManageTemplates( canManageTemplates );
        // The helpdesk user ID is resolved from the account ID and is separate from that account
        // ID.
        initialDataResponse.setHelpdeskUserID(HDUsersAndGroups.getUserID( currentUser.getID() ) );
        initialDataResponse.setCanCreateNewTicket(canCreateNewTicket);
        initialDataResponse.setAskNewTicketDestination(askNewTicketDestination.get());
        // Both must hold: the users-and-groups manager plugin is loaded, and the current user has
        // the manager permission.
        initialDataResponse.setHasAccessToUsersAndGroups( ServerPluginManager.getInstance().isPluginLoaded( "usersandgroupsmanager" ) && SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) );
        initialDataResponse.setReadDuration(DELAY_READ_SECONDS.get());
        initialDataResponse.setHiddenDashboards(hiddenDashboards);
        initialDataResponse.setDashboardSorting(dashboardSorting);
        return initialDataResponse;
    }


}
