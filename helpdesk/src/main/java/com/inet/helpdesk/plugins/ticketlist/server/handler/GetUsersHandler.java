/*
 * Pages through active, non-temporary user accounts that match a filter text, for a user selection
 * list. handleRequest first requires the users-and-groups manager permission, then runs a search
 * with those two conditions. It returns at most chunkSize users, starting after the first
 * currentSize positions. An optional empty entry takes the first position when the filter is
 * empty, which shifts the positions of all search results by one.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.ticketlist.api.data.TicketUser;
import com.inet.helpdesk.plugins.ticketlist.server.data.GetUsersRequest;
import com.inet.helpdesk.plugins.ticketlist.server.data.GetUsersResponse;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagActive;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the filter capabilities for user selection
 */
public class GetUsersHandler extends AbstractTicketListHandler<GetUsersRequest, GetUsersResponse> {

    private static final int MAX_ENTRIES = 5000;

    @Override
    public String getMethodName() {
        return "ticketlist.getusers";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    protected GetUsersResponse handleRequest(HttpServletRequest request, HttpServletResponse response,
            GetUsersRequest input, UserAccount currentUser) throws ClientMessageException, ServerDataException {

        if (!SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER)) {
            AccessDeniedException cause = new AccessDeniedException(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER);
            // A missing permission is reported as a ClientMessageException that carries the
            // access-denied message and has that exception as its cause.
            throw new ClientMessageException(cause.getMessage(), cause);
        }
        boolean includeEmptyEntry = input.isIncludeEmptyEntry();
        int chunkSize = input.getChunkSize();
        int currentSize = input.getCurrentSize();
        String filter = input.getFilter();
        int requestNumber = input.getRequestNumber();

        // The search ID combines the method name with the HTTP session ID, so it differs per
        // session.
        SearchID searchID = new SearchID(getMethodName() + "_" + request.getSession().getId());
        List<TicketUser> users = new ArrayList<>();
        // no boosting required
        ArrayList<SearchExpression> boostingExpressions = new ArrayList<>();
        // only active users and no temp are required
        ArrayList<SearchExpression> additionalExpressions = new ArrayList<>();
        additionalExpressions.add(new SearchCondition("active",
                SearchCondition.SearchTermOperator.Equals, SearchTagActive.valueAsString(true)));
        additionalExpressions
                .add(new SearchCondition("useraccounttype",
                        SearchCondition.SearchTermOperator.Unequals,
                        UserAccountType.Temp.name()));

        UserManager manager = UserManager.getInstance();
        SearchResult<GUID> searchResult = manager
                .searchAsUser(filter, additionalExpressions, boostingExpressions, 10000, searchID);
        // Position counter over the empty entry and all search hits; entries at positions up to
        // currentSize are skipped.
        int count = 0;

        // add empty entry
        if (includeEmptyEntry && StringFunctions.isEmpty(filter)) {
            count++;
            if (currentSize == 0) {
                users.add(new TicketUser(null, "", "", ""));
            }
        }

        // Example with the empty entry and chunkSize 3: the first call (currentSize 0) returns
        // empty, hit1, hit2; the next call with currentSize 3 skips the empty entry and hits 1 and
        // 2, and starts at hit3.
        for (SearchResultEntry<GUID> e : searchResult.getEntries()) {
            count++;
            // lazy skip to requested position, could be costly for large numbers
            if (count > currentSize) {
                UserAccount userAccount = manager.getUserAccount(e.getId());
                // A hit whose account cannot be loaded is left out but still counted, which keeps
                // positions aligned with the search result from page to page.
                if (userAccount != null) {
                    users.add(new TicketUser(e.getId(), userAccount.getDisplayName(), e.getFirstResultLine(), e
                            .getSecondResultLine()));
                }
            }
            if (users.size() >= chunkSize) {
                // chunk full
                break;
            }
        }

        // The request number goes back unchanged alongside the users.
        return new GetUsersResponse(requestNumber, users);
    }
}
