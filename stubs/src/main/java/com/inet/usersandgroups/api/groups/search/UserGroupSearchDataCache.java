// Stand-in for the platform's search data of groups, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.groups.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.inet.id.GUID;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

/**
 * Gives the search engine the values of the groups, by field key, and tells it of changes.
 */
public class UserGroupSearchDataCache extends AbstractSearchDataCache<GUID> {

    /** the key of the group name in the search data */
    public static final String KEY_NAME = "groupname";

    /** the key of the group type in the search data */
    public static final String KEY_TYPE = "grouptype";

    /** the key of the active state (1 or 0) in the search data */
    public static final String KEY_ACTIVE = "active";

    private final Map<GUID, UserGroupInfo> groupInfoCache;

    private final List<UserGroupField<Object>> userGroupFields;

    /**
     * @param groupInfoCache the groups by ID, kept up to date by the manager
     * @param userGroupFields the known group fields
     */
    public UserGroupSearchDataCache( Map<GUID, UserGroupInfo> groupInfoCache, List<UserGroupField<Object>> userGroupFields ) {
        this.groupInfoCache = groupInfoCache;
        this.userGroupFields = userGroupFields == null ? new ArrayList<>() : new ArrayList<>( userGroupFields );
    }

    @Override
    public Map<String, Object> getCacheEntry( GUID id ) {
        UserGroupInfo group = groupInfoCache.get( id );
        return group == null ? null : toMap( group );
    }

    @Override
    public Iterator<GUID> iterator() {
        synchronized( groupInfoCache ) {
            return new ArrayList<>( groupInfoCache.keySet() ).iterator();
        }
    }

    /**
     * Converts a group into its search data.
     * @param group the group
     * @return the search data
     */
    protected Map<String, Object> toMap( UserGroupInfo group ) {
        Map<String, Object> map = new HashMap<>();
        for( UserGroupField<Object> field : group.getIncludedFields() ) {
            map.put( field.getKey(), group.getValue( field ) );
        }
        map.put( KEY_NAME, group.getName() );
        map.put( KEY_TYPE, group.getType().getName() );
        map.put( KEY_ACTIVE, Integer.valueOf( group.isActive() ? 1 : 0 ) );
        return map;
    }

    /**
     * Tells the listeners of a new group.
     * @param group the group
     */
    public void fireAdded( UserGroupInfo group ) {
        Map<String, Object> data = toMap( group );
        for( SearchDataCacheChangeListener<GUID> listener : getListeners() ) {
            listener.entryAdded( group.getID(), data );
        }
    }

    /**
     * Tells the listeners of a changed group.
     * @param before the group before, may be null
     * @param after the group after
     */
    public void fireChanged( UserGroupInfo before, UserGroupInfo after ) {
        Map<String, Object> oldData = before == null ? new HashMap<>() : toMap( before );
        Map<String, Object> newData = toMap( after );
        for( SearchDataCacheChangeListener<GUID> listener : getListeners() ) {
            listener.entryChanged( after.getID(), oldData, newData );
        }
    }

    /**
     * Tells the listeners of a deleted group.
     * @param group the group
     */
    public void fireRemoved( UserGroupInfo group ) {
        Map<String, Object> data = toMap( group );
        for( SearchDataCacheChangeListener<GUID> listener : getListeners() ) {
            listener.entryRemoved( group.getID(), data );
        }
    }
}
