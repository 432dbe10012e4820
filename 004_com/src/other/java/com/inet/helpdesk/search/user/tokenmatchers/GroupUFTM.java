/*
 * Turns a "group" token value into a user group filter, but only when the value is a whole number.
 */
package com.inet.helpdesk.search.user.tokenmatchers;

import com.inet.helpdesk.data.userfilter.UserFilter;
import com.inet.helpdesk.data.userfilter.UserGroupFilter;
import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition;

/**
 * UserFilterTokenMatcher for the token "group"
 */
public class GroupUFTM extends UserFilterTokenMatcher
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getToken()
    {
        return "group";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected UserFilter createFilter( String value )
    {
        // Only values that parse as an int are accepted: "12" passes, while "abc" or "99999999999"
        // (beyond int range) yield null; the parsed number itself is discarded.
        try
        {
            Integer.valueOf( value );
        }
        catch( NumberFormatException exc )
        {
            return null;
        }

        return new UserGroupFilter( UserListFilterCondition.FilterConditionOperator.startsWith, value );
    }
}
