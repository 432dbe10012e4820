/*
 * Builds a filter for the "enduser" token that accepts a user ID only when that user is outside
 * the set of users holding dispatcher or ticket resource read permission, whether directly,
 * through a group or through resource groups.
 */
package com.inet.helpdesk.search.user.tokenmatchers;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.id.GUID;
import com.inet.search.command.FilterTokenMatcher;

import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * An enduser is a user who does not have dispatcher permissions and does not have TICKET_RESOURCE:READ permission
 */
public class EnduserFilterTokenMatcher implements FilterTokenMatcher<GUID>
{

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getToken()
    {
        return "enduser";
    }

    @Override
    public @Nonnull Predicate<GUID> createSearchFilter( String value )
    {
        Set<GUID> supporter =
            SupporterUserConditionTokenMatcher.getUsersWithPermissions( true, HdPermissions.DISPATCHER,
                                                                        HdPermissions.TICKET_RESOURCES_READ );
        // A null set means every user holds one of these permissions, so the filter then rejects
        // every ID; the token value is ignored.
        return id -> supporter != null && !supporter.contains( id );
    }

}
