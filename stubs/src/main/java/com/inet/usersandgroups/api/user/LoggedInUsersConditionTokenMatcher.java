// Stand-in for the platform's search token for signed in users, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;
import com.inet.search.command.ConditionTokenMatcher;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.api.user.search.UserSearchDataCache;

/**
 * The search token "loggedin": the accounts that were used within the last half hour (the session time).
 */
public class LoggedInUsersConditionTokenMatcher implements ConditionTokenMatcher<GUID> {

    /** the time after which a user without access counts as signed out */
    public static final long SESSION_TIMEOUT_MILLIS = 30 * 60 * 1000L;

    @Override
    public String getTag() {
        return "loggedin";
    }

    @Override
    public SearchExpression createSearchExpression( String value, SearchTermOperator operator, boolean quote, boolean useGenericLocale ) {
        long since = System.currentTimeMillis() - SESSION_TIMEOUT_MILLIS;
        boolean loggedIn = value == null || value.trim().isEmpty() || !("false".equalsIgnoreCase( value.trim() ) || "0".equals( value.trim() ));
        return new SearchCondition( UserSearchDataCache.KEY_LAST_ACCESS, loggedIn ? SearchTermOperator.GE : SearchTermOperator.LT, Long.valueOf( since ) );
    }
}
