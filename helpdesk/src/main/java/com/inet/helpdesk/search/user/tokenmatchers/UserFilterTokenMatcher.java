package com.inet.helpdesk.search.user.tokenmatchers;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.helpdesk.data.userfilter.UserFilter;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * A search tag whose value makes a {@link UserFilter}: the search finds the active users that the filter scores
 * above 0. A value that makes no filter finds nobody.
 */
public abstract class UserFilterTokenMatcher extends UserConditionTokenMatcher {

    /**
     * @param value the value of the search tag
     * @return the filter, or null if the value is invalid
     */
    protected abstract UserFilter createFilter( String value );

    @Override
    @Nullable
    Set<GUID> getAccountIDs( @Nonnull String value ) {
        Set<GUID> result = new HashSet<>();
        UserFilter filter = createFilter( value.trim() );
        if( filter == null ) {
            return result;
        }
        UserManager manager = UserManager.getInstance();
        Iterator<GUID> ids = manager.getIteratorOverUserAccountIDs();
        while( ids.hasNext() ) {
            UserAccount account = manager.getUserAccount( ids.next() );
            if( account != null && filter.score( account ) > 0 ) {
                result.add( account.getID() );
            }
        }
        return result;
    }
}
