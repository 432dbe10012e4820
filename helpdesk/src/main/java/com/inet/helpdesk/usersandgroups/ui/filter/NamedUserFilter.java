/*
 * Removes only the master account from user search results under the "supporter:named " prefix and
 * leaves every other entry untouched, including entries of non-user types. Unlike the supporter
 * and dispatcher filters, it implements UserOrGroupFilter directly and always reports itself as
 * applicable. It therefore needs neither a logged-in user nor the admin permission.
 */
package com.inet.helpdesk.usersandgroups.ui.filter;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Iterator;

/**
 * Filter for named users only.
 */
public class NamedUserFilter implements UserOrGroupFilter
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "nameduseronly";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return 300;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSearchPrefix()
    {
        return "supporter:named ";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getFilterType()
    {
        return Type.user;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void filterEntries( Iterator<SearchResultEntry<GUID>> iterator, Type type )
    {
        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        while( iterator.hasNext() ) {
            SearchResultEntry<GUID> candidate = iterator.next();
            // Entries of other types pass through unchanged, unlike in the supporter and
            // dispatcher filters.
            if( type == Type.user )
            {
                userManager.getUserAccount( candidate.getId() );
                // Removal depends only on the id comparison. For example, the results [master, a,
                // b] become [a, b].
                if( UserManager.MASTER_ACCOUNT_ID.equals( candidate.getId() ) )
                {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.filter.nameduseronly" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isApplicable()
    {
        // Always applicable, with no login or permission check, because BaseUserFilter's default
        // is not inherited here.
        return true;
    }

}
