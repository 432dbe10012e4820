/*
 * Serves user searches for the prompt dialog. With tagsOnly set it returns only search-tag
 * suggestions for the term. Otherwise it runs one user search per account type: active users of
 * each UserAccountType, then locked users, then inactive users. It collects the hits with their
 * type into one list, stops past MAX_ENTRIES, and sets hasMore when results were cut. The response
 * carries the request number back and lists the display name of each type.
 */
package com.inet.helpdesk.plugins.reporting.server;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.shared.model.SuggestedEntry;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SuggestedValue;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagActive;
import com.inet.usersandgroups.user.search.SearchTagLocked;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Service method to search users or search tags, grouped by the user account type.
 */
public class UserHandler extends ServiceMethod<UserRequestData, UserResponseData>
{

  /**
   * Type for users which are not active and not locked
   */
  public static final String USERACCOUNTTYPE_INACTIVE = "inactive";

  /**
   * Type for users which are not active and locked
   */
  public static final String USERACCOUNTTYPE_LOCKED = "locked";

  /**
   * The max number of entries returned by the search.
   */
  private static final int MAX_ENTRIES = 1000;

  @Override
  public UserResponseData invoke( HttpServletRequest req, HttpServletResponse resp, UserRequestData input ) throws ClientMessageException
  {
    UserManager manager = UserManager.getRecoveryEnabledInstance();
    ArrayList<UserEntry> users = new ArrayList<>();
    UserResponseData responseData = new UserResponseData();
    // The request number is echoed so the client can match a response to the search that caused
    // it.
    responseData.setResponseNumber(input.getRequestNumber());
    if( input.isTagsOnly()) {
      int maxTags = 13;
      ArrayList<SuggestedEntry> tags = new ArrayList<>();
      List<SuggestedValue> suggestedValues =
              manager.getSearchEngine().getSuggestedValues(input.getSearchTerm().toLowerCase(), maxTags, null);
      suggestedValues.sort(Comparator.naturalOrder());
      for(SuggestedValue value : suggestedValues) {
        tags.add(new SuggestedEntry(value));
        // The loop stops only at a VALUE-type suggestion once 13 tags are collected, so entries of
        // other types never end it.
        if(value.getType() == SuggestedValue.SuggestedValueType.VALUE && tags.size() >= maxTags){
          break;
        }
      }
      responseData.setTags(tags);
      return responseData;
    }


    // Maps each account type to the name shown in the UI; only "Standard", "locked" and "inactive" get a name.
    HashMap<String, String> accountTypeNames = new HashMap<>();

    // Sets the search order: enum account types in declaration order, then locked, then inactive,
    // so earlier types fill the MAX_ENTRIES cap first.
    ArrayList<String> accountTypes = new ArrayList<>();
    for(UserAccountType accType: UserAccountType.values()) {
      accountTypes.add(accType.name());
      accountTypeNames.put(accType.name(), accType == UserAccountType.Standard ? accType.getDisplayName() : "");
    }
    accountTypes.add(USERACCOUNTTYPE_LOCKED);
    accountTypeNames.put(USERACCOUNTTYPE_LOCKED,
            ReportingServerPluginRegistration.CLIENT_MSG.getMsg("promptdialog.userselect.useraccounttype.locked"));
    accountTypes.add(USERACCOUNTTYPE_INACTIVE);
    accountTypeNames.put(USERACCOUNTTYPE_INACTIVE,
            ReportingServerPluginRegistration.CLIENT_MSG.getMsg("promptdialog.userselect.useraccounttype.inactive"));
    responseData.setAccountTypeNames(accountTypeNames);


    for (String accountType : accountTypes) {
      ArrayList<SearchExpression> additionalExpressions = new ArrayList<>();

      // Inactive means active=false and locked=false, and locked means active=false and
      // locked=true; neither is limited to one account type.
      if(USERACCOUNTTYPE_INACTIVE.equals(accountType)) {
        additionalExpressions.add(new SearchCondition("active",
                SearchCondition.SearchTermOperator.Equals, String.valueOf(SearchTagActive.valueAsInt(false))));
        additionalExpressions.add(new SearchCondition("locked",
                SearchCondition.SearchTermOperator.Equals, SearchTagLocked.valueAsInt(false)));
      } else if(USERACCOUNTTYPE_LOCKED.equals(accountType)) {
        additionalExpressions.add(new SearchCondition("active",
                SearchCondition.SearchTermOperator.Equals, String.valueOf(SearchTagActive.valueAsInt(false))));
        additionalExpressions.add(new SearchCondition("locked",
                SearchCondition.SearchTermOperator.Equals, SearchTagLocked.valueAsInt(true)));
      } else {
        // active users of the given account type
        additionalExpressions.add(new SearchCondition("active",
                SearchCondition.SearchTermOperator.Equals, String.valueOf(SearchTagActive.valueAsInt(true))));
        // Only active users are filtered by their account type name.
        additionalExpressions.add(new SearchCondition("useraccounttype",
                SearchCondition.SearchTermOperator.Equals, accountType));
      }

      // The search ID is built from the method name, the session ID and the optional client search
      // ID, and every account type search in this loop uses the same ID.
      SearchID searchID = new SearchID( getMethodName() + "_" + ( req.getSession().getId() + ( input.getSearchID() != null ? input.getSearchID() : "" ) ) );
      // Each search is limited to 2000 hits.
      SearchResult<GUID> searchResult = manager.search("" + input.getSearchTerm(),
              additionalExpressions, new ArrayList<>(),
              2_000, searchID );

      List<SearchResultEntry<GUID>> entries = searchResult.getEntries();
      for(SearchResultEntry<GUID> searchResultEntry : entries) {
        users.add(new UserEntry(searchResultEntry.getId().toString(), searchResultEntry.getFirstResultLine(),
                searchResultEntry.getSecondResultLine(),
                HDUsersAndGroups.getUserID(searchResultEntry.getId()),
                accountType));
        // Collecting stops at MAX_ENTRIES + 1 entries, one more than returned, so an overflow can
        // be detected.
        if(users.size() > MAX_ENTRIES) {
          break;
        }
      }
      if(users.size() > MAX_ENTRIES) {
        break;
      }
    }


    // return at most MAX_ENTRIES results
    if(users.size() > MAX_ENTRIES) {
      responseData.setHasMore( true );
      // At most 1001 entries are collected, so removing index 1000 leaves exactly 1000; for
      // example, 1001 hits give 1000 users and hasMore true.
      users.remove( MAX_ENTRIES );
    }

    responseData.setUsers( users );
    return responseData;
  }

  @Override
  public String getMethodName()
  {
    return "helpdeskreporting_userhandler";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }
}
