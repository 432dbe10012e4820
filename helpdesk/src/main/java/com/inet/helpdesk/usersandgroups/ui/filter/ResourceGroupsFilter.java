/*
 * Provides a user-and-group list filter that keeps only resource groups. filterEntries removes,
 * through the iterator, every entry whose type is not group and every group whose type is not
 * RESOURCE.
 */
package com.inet.helpdesk.usersandgroups.ui.filter;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;

import java.util.Iterator;

/**
 * Filter for resource groups
 */
public class ResourceGroupsFilter implements UserOrGroupFilter {

    @Override
    public String getExtensionName() {
        return "resourcesonly";
    }

    @Override
    public int getPriority() {
        // Ordering value reported to the filter framework.
        return 500;
    }

    @Override
    public String getSearchPrefix() {
        return "";
    }

    @Override
    public String getDisplayName() {
        return HDFieldDisplayNameProvider.MSG.getMsg("usersandgroupsmanager.filter.resourcesonly");
    }

    @Override
    public Type getFilterType() {
        return Type.group;
    }

    @Override
    public void filterEntries(Iterator<SearchResultEntry<GUID>> iterator, Type type) {
        // Groups are looked up through the recovery-enabled manager instance.
        UserGroupManager ugm = UserGroupManager.getRecoveryEnabledInstance();
        while (iterator.hasNext()) {
            SearchResultEntry<GUID> entry = iterator.next();
            // Entries of any non-group type fall through to removal.
            if (type == Type.group) {
                UserGroupInfo group = ugm.getGroup(entry.getId());
                // Resource groups skip the remove call and stay in the result.
                if (HDUsersAndGroups.RESOURCE.equals(group.getType())) {
                    continue;
                }
            }
            iterator.remove();
        }
    }

}
