/*
 * Tells the ticket list whether the user is a supporter and whether they may create new users.
 * Creating users needs all three conditions together: supporter status, the
 * client-can-create-new-user config value, and the users-and-groups manager plugin being loaded.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.ticketlist.server.data.UserPermissionDataResponse;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Provide information about the state of user management and permissions.
 */

public class UserPermissionData extends AbstractTicketListHandler<Void, UserPermissionDataResponse> {

    private static final ConfigValue<Boolean> CAN_ADD_NEW_USES = new ConfigValue<>(HDConfigKeys.CLIENT_CAN_CREATE_NEW_USER);

    @Override
    public String getMethodName() {
        return "ticketlist.userpermissiondata";
    }

    @Override
    protected UserPermissionDataResponse handleRequest(HttpServletRequest request,
                                                       HttpServletResponse response,
                                                       Void input,
                                                       UserAccount currentUser) throws ClientMessageException, ServerDataException {
        // Supporter status comes from HDUsersAndGroups, not from the currentUser parameter.
        boolean supporter = HDUsersAndGroups.isSupporter();
        boolean canCreateNewUsers = supporter;
        // The non-short-circuit &= still reads the config value and plugin state for
        // non-supporters, yet the result then stays false.
        canCreateNewUsers &= CAN_ADD_NEW_USES.get();
        canCreateNewUsers &= ServerPluginManager.getInstance().isPluginLoaded("usersandgroupsmanager");
        return new UserPermissionDataResponse(supporter, canCreateNewUsers);
    }

}
