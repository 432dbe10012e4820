/*
 * Narrows search results, under the "supporter:dispatcher " prefix, to user entries whose account
 * resolves to account type Standard. Every other entry is removed. This includes entries whose
 * account cannot be found and all entries when the type is not Type.user. Filter type and
 * applicability come from BaseUserFilter, so the filter is offered only to logged-in users who
 * pass the admin check.
 */
package com.inet.helpdesk.usersandgroups.ui.filter;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Iterator;

/**
 * Filter for dispatchers only.
 */
public class DispatcherUserFilter implements BaseUserFilter
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "dispatcheronly";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return 340;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.filter.dispatcheronly" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSearchPrefix()
    {
        return "supporter:dispatcher ";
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
            // For any type other than user nothing is kept, so a group search with this filter
            // returns no entries.
            if( type == Type.user )
            {
                UserAccount user = userManager.getUserAccount( candidate.getId() );
                if( user != null && user.getAccountType() == UserAccountType.Standard )
                {
                    continue;
                }
            }
            // Reached for entries of a non-user type, for unknown accounts and for non-Standard
            // accounts. iterator.remove changes the caller's result collection in place.
            iterator.remove();
        }
    }

}
