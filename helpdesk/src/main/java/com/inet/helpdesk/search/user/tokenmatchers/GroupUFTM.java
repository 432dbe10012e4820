/*
 * Maps the "group" search tag to a user group filter with a starts-with match on the given value,
 * but only when the value parses as an integer.
 */
package com.inet.helpdesk.search.user.tokenmatchers;

import com.inet.helpdesk.data.userfilter.UserFilter;
import com.inet.helpdesk.data.userfilter.UserGroupFilter;
import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition;

public class GroupUFTM extends UserFilterTokenMatcher {

    @Override
    public String getTag() {
        return "group";
    }

    public String getDisplayName() {
        return "group";
    }

    @Override
    protected UserFilter createFilter(String value) {
        try {
            // The parse only validates: "12" yields a filter, while "abc" or an empty value
            // returns null and no filter is made.
            Integer.valueOf( value );
        } catch( NumberFormatException exc ) {
            return null;
        }
        return new UserGroupFilter( UserListFilterCondition.FilterConditionOperator.startsWith,  value );
    }

}
