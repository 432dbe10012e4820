/*
 * Serves "inventory.getusers", which returns one page of active, non-temporary user accounts that
 * match a filter. A logged-in user is required. The search runs with a fixed cap, and the handler
 * then skips the entries that earlier pages already delivered and collects up to chunkSize users.
 * An optional empty entry takes the first position of an unfiltered list.
 */
package com.inet.helpdesk.plugins.inventory.client.handler;

import com.inet.authentication.AccessForbiddenException;
import com.inet.helpdesk.plugins.inventory.client.data.AssetUser;
import com.inet.helpdesk.plugins.inventory.client.data.GetUsersRequest;
import com.inet.helpdesk.plugins.inventory.client.data.GetUsersResponse;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagActive;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * API: Returns a list of users.
 */
public class GetUsersHandler extends AbstractInventoryHandler<GetUsersRequest, GetUsersResponse> {

  private static final int MAX_ENTRIES = 5000;

  @Override
  public String getMethodName() {
    return "inventory.getusers";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  @Override
  public GetUsersResponse handle(HttpServletRequest req, HttpServletResponse resp, GetUsersRequest payload)
      throws IOException {
    UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
    if (currentUser == null) {
      throw new AccessForbiddenException();
    }
    boolean includeEmptyEntry = payload.isIncludeEmptyEntry();
    int chunkSize = payload.getChunkSize();
    int currentSize = payload.getCurrentSize();
    String filter = payload.getFilter();
    int requestNumber = payload.getRequestNumber();
    // The search id joins the method name and the HTTP session id, for example
    // "inventory.getusers_<session>", so each session has its own id.
    SearchID searchID = new SearchID(getMethodName() + "_" + req.getSession().getId());
    List<AssetUser> users = new ArrayList<>();
    SearchResult<GUID> searchResult;
    ArrayList<SearchExpression> boostingExpressions = new ArrayList<>();
    ArrayList<SearchExpression> additionalExpressions = new ArrayList<>();
    // Only active accounts are matched, and the second condition below excludes the temporary
    // account type.
    additionalExpressions.add(
                              new SearchCondition("active",
                                                  SearchCondition.SearchTermOperator.Equals,
                                                  SearchTagActive.valueAsString(true)));
    additionalExpressions.add(
                              new SearchCondition("useraccounttype",
                                                  SearchCondition.SearchTermOperator.Unequals,
                                                  UserAccountType.Temp.name()));
    UserManager manager = UserManager.getInstance();
    // The search returns at most 10000 entries, so paging can never reach users beyond that cap.
    searchResult = manager.searchAsUser(filter, additionalExpressions, boostingExpressions, 10000, searchID);

    // Match up to currentSize list entries, but take empty entry into account
    int count = 0;
    // The empty entry takes a list position only when it is requested and the filter is empty, and
    // it is added only on the first page. For example, with chunkSize 20 the first page holds the
    // empty entry plus 19 users. The next call, with currentSize 20, starts at count 1 and skips
    // 19 entries, so the 20th user comes next.
    if (includeEmptyEntry && StringFunctions.isEmpty(filter)) {
      count++;
      if (currentSize == 0) {
        users.add(new AssetUser(null, "", "", ""));
      }
    }
    for (SearchResultEntry<GUID> e : searchResult.getEntries()) {
      count++;
      if (count > currentSize) {
        UserAccount userAccount = manager.getUserAccount(e.getId());
        if (userAccount != null) { // can be null if the entry was deleted meanwhile
          users.add(new AssetUser(e.getId(), userAccount.getDisplayName(), e.getFirstResultLine(),
                                  e.getSecondResultLine()));
        }
      }
      // The size check runs after each entry, so the loop ends as soon as the chunk is full.
      if (users.size() >= chunkSize) {
        break;
      }
    }
    return new GetUsersResponse(requestNumber, users);
  }
}
