/*
 * Provides the "enduser" search tag, which keeps only user IDs outside the supporter set built for
 * dispatcher or ticket-resource-read permission, resource group members included.
 */
package com.inet.helpdesk.search.user.tokenmatchers;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.id.GUID;
import com.inet.search.command.FilterTokenMatcher;

import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

public class EnduserFilterTokenMatcher implements FilterTokenMatcher<GUID>
{

    @Override
    public String getTag()
    {
        return "enduser";
    }

    public @Nonnull String getDisplayName()
    {
        return "enduser";
    }

    public @Nonnull Predicate<GUID> createSearchFilter(String value)
    {
        Set<GUID> supporter = SupporterUserConditionTokenMatcher.getUsersWithPermissions(true, HdPermissions.DISPATCHER,HdPermissions.TICKET_RESOURCES_READ);
        // A null set, returned when system permissions are off or all users hold the permissions,
        // makes this predicate reject every ID.
        return id -> (supporter != null) && !supporter.contains(id);
    }
}
