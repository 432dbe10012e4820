package com.inet.helpdesk.usersandgroups.groups;

import java.util.List;
import java.util.Map;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.search.UserGroupSearchDataCache;

/**
 * The search data of the groups of the help desk: every group with the values of the group fields of the help
 * desk, e.g. the allowed actions and the settings of resources.
 */
public class HelpDeskUserGroupSearchDataCache extends UserGroupSearchDataCache {

    /**
     * @param groupInfoCache the groups by their ids
     * @param userGroupFields the fields of the groups that are searched
     */
    public HelpDeskUserGroupSearchDataCache( Map<GUID, UserGroupInfo> groupInfoCache, List<UserGroupField<Object>> userGroupFields ) {
        super( groupInfoCache, userGroupFields );
    }
}
