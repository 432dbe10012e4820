/*
 * Answers the listtemporaryusers RPC command with the numeric user IDs of every account whose
 * useraccounttype is Temp. It asks the recovery-enabled user manager's search engine for matching
 * GUIDs, loads each account and reads its helpdesk user ID. The list follows the iteration order
 * of the returned GUID set.
 */
package com.inet.helpdesk.servlets.rpc.handler;

import com.inet.helpdesk.core.servlets.rpc.AbstractPacketHandler;
import com.inet.helpdesk.shared.search.rpc.ListTempUsersResponseData;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Handler that lists the user IDs of all temporary user accounts.
 */
public class ListTempUsersHandler extends AbstractPacketHandler<Void, ListTempUsersResponseData>
{
    @Override
    public String getCommand()
    {
        return "listtemporaryusers";
    }

    @Override
    protected ListTempUsersResponseData handle( HttpServletRequest request, Void input )
    {
        ArrayList<Integer> result = new ArrayList<>();
        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        // An exact match on the enum name Temp; no other account type is returned.
        Set<GUID> tempAccountGUIDs = userManager.getSearchEngine().simpleSearch(
                new SearchCommand("useraccounttype", SearchCondition.SearchTermOperator.Equals, UserAccountType.Temp.name())
        );
        for (GUID accountID : tempAccountGUIDs)
        {
            UserAccount userAccount = userManager.getUserAccount(accountID);
            // A GUID that no longer resolves to an account is skipped instead of adding an entry
            // for it.
            if (userAccount != null)
            {
                // The stored user ID value is expected to be an Integer.
                Integer tempID = (Integer) userAccount.getValue(HDUsersAndGroups.FIELD_USER_ID);
                result.add(tempID);
            }
        }
        return new ListTempUsersResponseData(result);
    }
}
