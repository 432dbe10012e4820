package com.inet.helpdesk.data;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.api.user.UserAccount;

import javax.annotation.Nonnull;

/**
 * Optional filter for a user account that possibly limits query results and operations to objects that belong to the
 * user's location.
 */
public class UserAccessFilter {

  private final Integer locationID;

  private UserAccessFilter(Integer locationID) {
    this.locationID = locationID;
  }

  /**
   * Create new filter for the given {@link UserAccount}.
   *
   * @param userAccessFilter permission value of the location based access filter
   * @param userAccount The user account to filter access for
   * @return A new {@link UserAccessFilter} if {@code userAccessFilter} is equal to {@code 1},
   * otherwise {@code null}
   */
  public static UserAccessFilter createIfRequired(int userAccessFilter, @Nonnull UserAccount userAccount) {
    // Any value other than 1 means no location filtering, so callers must handle null.
    if (userAccessFilter != 1) {
      return null;
    }

    // The location may be null, which yields a filter that adds no condition.
    Integer locationID = (Integer) userAccount.getValue(HDUsersAndGroups.FIELD_LOCATION_ID);
    return new UserAccessFilter(locationID);
  }

  /**
   * Create a search condition that limits query results to objects that belong to the given location
   */
  public SearchCondition createSearchConditionThatLimitsResultsToUserLocation() {
    // With no location, null is returned rather than a condition, so results are not limited.
    if (locationID != null) {
      return new SearchCondition(HDUsersAndGroups.FIELD_LOCATION_ID.getKey(), SearchCondition.SearchTermOperator.KeyEquals, Integer.toString(locationID));
    }
    return null;
  }

}
