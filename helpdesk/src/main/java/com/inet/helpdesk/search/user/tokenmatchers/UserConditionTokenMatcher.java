/*
 * Base class for tag matchers that narrow a user search to a set of account IDs. Subclasses supply
 * the IDs through getAccountIDs, and this class always ANDs them with a condition that the account
 * is active.
 */
package com.inet.helpdesk.search.user.tokenmatchers;

import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.ConditionTokenMatcher;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.user.search.SearchTagActive;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class UserConditionTokenMatcher implements ConditionTokenMatcher
{

    public @Nonnull SearchExpression createSearchExpression( @Nonnull String value, @Nonnull SearchTermOperator operator, boolean quote, boolean useGenericLocale )
    {
        SearchCondition activeUsersCondition = new SearchCondition( "active", SearchTermOperator.Equals, SearchTagActive.valueAsString( true ) );

        final Set<GUID> accountIDs = getAccountIDs( value );
        // A null set means all accounts, so only the active condition is used and no ID list is
        // built.
        if( accountIDs == null )
        {
            return activeUsersCondition;
        }

        // Each ID adds its own Equals condition on the account ID, so three IDs give three OR
        // branches. An empty set gives an OR with no branches.
        OrSearchExpression condition = new OrSearchExpression();
        for (GUID accountID : accountIDs)
        {
            condition.add( new SearchCondition( "useraccountid", SearchTermOperator.Equals, accountID.toString() ) );
        }
        AndSearchExpression searchExpression = new AndSearchExpression();
        searchExpression.add( condition );
        searchExpression.add( activeUsersCondition );

        return searchExpression;
    }

    /**
     * Get all selected accounts IDs or null if all accounts should be selected.
     * 
     * @param value the value 
     * @return the list of IDs or null if all should be selected
     */
    abstract @Nullable Set<GUID> getAccountIDs( @Nonnull String value );

}
