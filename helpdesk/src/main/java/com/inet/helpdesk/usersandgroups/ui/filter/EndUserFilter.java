/*
 * Keeps only active Standard user accounts in a search result. The query is first narrowed with
 * the "enduser: " prefix, and filterEntries then removes, in place, every entry that is not a
 * user, has no account, is not Standard, or is inactive. The display name is read from a message
 * key.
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
 * Filter for endusers only.
 */
public class EndUserFilter implements BaseUserFilter
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName()
    {
        return "enduseronly";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return 380;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.filter.enduseronly" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSearchPrefix()
    {
        return "enduser: ";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void filterEntries( Iterator<SearchResultEntry<GUID>> iterator, Type type )
    {
        // Accounts are looked up through the recovery-enabled UserManager; each candidate costs
        // one account lookup.
        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        while( iterator.hasNext() ) {
            SearchResultEntry<GUID> candidate = iterator.next();
            // When type is not user, no account is looked up and every entry falls through to
            // removal, so the result ends up empty.
            if( type == Type.user )
            {
                // A null account fails the check below, so its entry is removed.
                UserAccount user = userManager.getUserAccount( candidate.getId() );
                // Only active Standard accounts stay. Inactive accounts and all non-user entries
                // are removed.
                if( user != null && UserAccountType.Standard == user.getAccountType() && user.isActive() )
                {
                    continue;
                }
            }
            // remove() is called at most once per next(), which Iterator requires.
            iterator.remove();
        }
    }

}
