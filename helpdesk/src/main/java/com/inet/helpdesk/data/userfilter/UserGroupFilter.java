package com.inet.helpdesk.data.userfilter;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.HashSet;

/**
 * Filters users by their group id. Users without a group id are treated as group -2.
 */
public class UserGroupFilter implements UserFilter {

  private UserListFilterCondition.FilterConditionOperator operation;

  private HashSet<Integer> groupIDs = new HashSet<>();

  /**
   * @param operation the operation
   * @param group a single group id or a comma separated list of group ids
   */
  public UserGroupFilter(UserListFilterCondition.FilterConditionOperator operation, String group) {

    this.operation = operation;
    try {
      // Entries are not trimmed. The first entry that is not a number ends parsing, and ids added
      // before it are kept.
      if (group.indexOf(',') == -1) {
        groupIDs.add(Integer.valueOf(group));
      } else {
        String[] split = group.split(",");
        for (String f : split) {
          groupIDs.add(Integer.valueOf(f));
        }
      }
    } catch (NumberFormatException e) {
      HDLogger.debug(e);
    }
  }

  @Override
  public int score(UserAccount userAccount) {

    Integer userGroupObject = (Integer) userAccount.getValue(HDUsersAndGroups.FIELD_CLASS_ID);
    if (userGroupObject == null) {
      // Users without a group id match only a filter that lists -2.
      userGroupObject = -2;
    }
    if (groupIDs.contains(userGroupObject)) {
      // startsWith means "member of one of the groups"; every other operator inverts the result.
      return operation == UserListFilterCondition.FilterConditionOperator.startsWith ? 1 : 0;
    }
    return operation == UserListFilterCondition.FilterConditionOperator.startsWith ? 0 : 1;
  }

}
