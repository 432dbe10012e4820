// Stand-in for the platform's group manager over a persistence, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.groups;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.NoTokenTokenizer;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.persistence.UserGroupPersistence;
import com.inet.usersandgroups.api.groups.search.UserGroupSearchDataCache;
import com.inet.usersandgroups.api.groups.search.UserGroupSearchEngine;
import com.inet.usersandgroups.api.user.AuthGroupMembersProvider;
import com.inet.usersandgroups.api.user.BaseUserManager;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventAdapter;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The group manager that does the work: it keeps the groups in a {@link UserGroupPersistence} and in memory, checks
 * the changes against the group types, and tells the {@link UserGroupEventListener listeners} and the search data.
 */
public class BaseUserGroupManager extends UserGroupManager {

    private final UserGroupPersistence persistence;

    private final UserGroupSearchEngine searchEngine;

    private final AuthGroupMembersProvider authGroupMembersProvider;

    private final Map<GUID, UserGroupInfo> groups = Collections.synchronizedMap( new LinkedHashMap<>() );

    private final Map<GroupType, GroupTypeDef> groupTypes = new ConcurrentHashMap<>();

    private final List<UserGroupEventListener> listeners = new CopyOnWriteArrayList<>();

    private final List<UserGroupField<Object>> fields = new CopyOnWriteArrayList<>();

    private final Object lock = new Object();

    private final List<PredefinedUserGroup> predefinedGroups = new ArrayList<>();

    private volatile boolean loaded;

    private UserGroupSearchDataCache dataCache;

    /**
     * @param persistence the storage of the groups
     * @param searchEngine the search engine, may be null
     * @param authGroupMembersProvider knows the members of authentication groups, may be null
     */
    public BaseUserGroupManager( UserGroupPersistence persistence, UserGroupSearchEngine searchEngine, AuthGroupMembersProvider authGroupMembersProvider ) {
        if( persistence == null ) {
            throw new IllegalArgumentException( "persistence must not be null" );
        }
        this.persistence = persistence;
        this.searchEngine = searchEngine;
        this.authGroupMembersProvider = authGroupMembersProvider;
    }

    /**
     * Loads the groups and creates the predefined ones that are missing.
     * @param groupTypeDefs the group types of the plugins; the platform's own are added
     * @param groupFields the group fields of the plugins
     * @param predefinedGroups the groups of the plugins that must exist; the platform's own are added
     * @throws IOException if the storage fails
     */
    public void init( List<GroupTypeDef> groupTypeDefs, List<UserGroupField<Object>> groupFields, List<PredefinedUserGroup> predefinedGroups ) throws IOException {
        for( GroupTypeDef def : UsersAndGroups.getBuiltInGroupTypes() ) {
            groupTypes.put( def.getGroupType(), def );
        }
        if( groupTypeDefs != null ) {
            groupTypeDefs.forEach( def -> groupTypes.put( def.getGroupType(), def ) );
        }
        if( groupFields != null ) {
            fields.addAll( groupFields );
        }
        persistence.init( new HashSet<>( groupTypes.values() ) );
        this.predefinedGroups.addAll( UsersAndGroups.getBuiltInGroups() );
        if( predefinedGroups != null ) {
            this.predefinedGroups.addAll( predefinedGroups );
        }
        dataCache = createSearchDataCache( groups, new ArrayList<>( fields ) );
        if( authGroupMembersProvider instanceof UserManager ) {
            // a deleted account is no member of any group any more
            ((UserManager)authGroupMembersProvider).registerListener( new UserEventAdapter() {
                @Override
                public void userAccountDeleted( UserAccount userAccount ) {
                    removeUserFromAllGroups( userAccount.getID() );
                }
            } );
        }
    }

    /**
     * Loads the groups on first use, since the storage may wait for its database, and creates the predefined groups
     * that are missing.
     */
    private void ensureLoaded() {
        if( loaded ) {
            return;
        }
        synchronized( lock ) {
            if( loaded ) {
                return;
            }
            Iterator<UserGroupInfo> stored = persistence.getUserGroupInfoIterator();
            while( stored.hasNext() ) {
                UserGroupInfo group = stored.next();
                groups.put( group.getID(), group );
            }
            long now = System.currentTimeMillis();
            for( PredefinedUserGroup group : predefinedGroups ) {
                if( groups.containsKey( group.getID() ) || !groupTypes.containsKey( group.getKey().getType() ) ) {
                    continue;
                }
                UserGroupInfo created = persistence.saveNew( group.getID(), null, group.getKey().getName(), group.getKey().getType(), now, group.getGroupData() );
                if( UsersAndGroups.GROUPID_ADMIN.equals( group.getID() ) ) {
                    created = persistence.updatePermissions( group.getID(), now, Collections.singleton( Permission.CONFIGURATION.getKey() ), Collections.emptySet() );
                }
                groups.put( created.getID(), created );
            }
            loaded = true;
            if( searchEngine == null ) {
                return;
            }
            for( UserGroupField<Object> field : fields ) {
                BaseUserManager.addTag( searchEngine, field.getSearchTag() );
            }
            BaseUserManager.addTag( searchEngine, new SearchTag( UserGroupSearchDataCache.KEY_NAME, 200 ) );
            BaseUserManager.addTag( searchEngine, new SearchTag( UserGroupSearchDataCache.KEY_TYPE, new NoTokenTokenizer(), 10 ) );
            BaseUserManager.addTag( searchEngine, new SearchTag( UserGroupSearchDataCache.KEY_ACTIVE, new NoTokenTokenizer(), 10 ) );
        }
        searchEngine.setDataCache( dataCache );
    }

    /**
     * @param groupInfoCache the groups by ID
     * @param userGroupFields the group fields
     * @return the search data of the groups
     */
    protected UserGroupSearchDataCache createSearchDataCache( Map<GUID, UserGroupInfo> groupInfoCache, List<UserGroupField<Object>> userGroupFields ) {
        return new UserGroupSearchDataCache( groupInfoCache, userGroupFields );
    }

    private GroupTypeDef requireType( GroupType type ) {
        GroupTypeDef def = type == null ? null : groupTypes.get( type );
        if( def == null ) {
            throw new IllegalArgumentException( "Unknown group type: " + type );
        }
        return def;
    }

    private UserGroupInfo requireGroup( GUID groupID ) {
        ensureLoaded();
        UserGroupInfo group = groupID == null ? null : groups.get( groupID );
        if( group == null ) {
            throw new IllegalArgumentException( UsersAndGroups.MSG.getMsg( "error.groupDoesNotExist", groupID ) );
        }
        return group;
    }

    private void store( UserGroupInfo before, UserGroupInfo after ) {
        if( after != null ) {
            groups.put( after.getID(), after );
            if( dataCache != null ) {
                dataCache.fireChanged( before, after );
            }
        }
    }

    @Override
    public GUID createGroup( String groupName, GroupType groupType, MutableUserGroupData groupData ) {
        return createGroup( null, groupName, groupType, groupData );
    }

    @Override
    public GUID createGroup( GUID parentID, String groupName, GroupType groupType, MutableUserGroupData groupData ) {
        GroupTypeDef def = requireType( groupType );
        if( def.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventCreation ) ) {
            throw new IllegalArgumentException( "Groups of the type " + groupType + " can not be created." );
        }
        if( groupName == null || groupName.trim().isEmpty() ) {
            throw new IllegalArgumentException( "The group name must not be empty." );
        }
        MutableUserGroupData data = groupData == null ? new MutableUserGroupData() : groupData.copy();
        for( UserGroupField<Object> field : data.getIncludedFields() ) {
            field.validate( data.get( field ) );
        }
        UserGroupInfo created;
        ensureLoaded();
        synchronized( lock ) {
            if( parentID != null ) {
                checkParent( null, parentID, def );
            }
            if( !def.allowsNonUniqueNames() && getGroup( groupName, groupType ) != null ) {
                throw new IllegalArgumentException( "A group \"" + groupName + "\" of the type " + groupType + " exists already." );
            }
            created = persistence.saveNew( GUID.generateNew(), parentID, groupName, groupType, System.currentTimeMillis(), data );
            groups.put( created.getID(), created );
        }
        if( dataCache != null ) {
            dataCache.fireAdded( created );
        }
        for( UserGroupEventListener listener : listeners ) {
            listener.groupCreated( created );
        }
        return created.getID();
    }

    private void checkParent( GUID groupID, GUID parentID, GroupTypeDef def ) {
        UserGroupInfo parent = requireGroup( parentID );
        if( !parent.getType().equals( def.getGroupType() ) ) {
            throw new IllegalArgumentException( "The parent group must have the same type." );
        }
        int level = 1;
        GUID current = parentID;
        Set<GUID> seen = new HashSet<>();
        while( current != null ) {
            if( current.equals( groupID ) || !seen.add( current ) ) {
                throw new IllegalArgumentException( "A group can not be below itself." );
            }
            UserGroupInfo group = groups.get( current );
            current = group == null ? null : group.getParentID();
            level++;
        }
        if( def.getMaxTreeLevel() > 0 && level > def.getMaxTreeLevel() ) {
            throw new IllegalArgumentException( "Groups of the type " + def.getGroupType() + " may have at most " + def.getMaxTreeLevel() + " levels." );
        }
    }

    @Override
    public void setParentGroup( GUID groupID, GUID parentID ) {
        UserGroupInfo before;
        UserGroupInfo after;
        synchronized( lock ) {
            before = requireGroup( groupID );
            if( Objects.equals( before.getParentID(), parentID ) ) {
                return;
            }
            if( parentID != null ) {
                checkParent( groupID, parentID, requireType( before.getType() ) );
            }
            after = persistence.setParentGroup( groupID, parentID, System.currentTimeMillis() );
            store( before, after );
        }
        for( UserGroupEventListener listener : listeners ) {
            listener.groupParentChanged( after );
        }
    }

    @Override
    public void deleteGroup( GUID groupID ) {
        List<UserGroupInfo> deleted = new ArrayList<>();
        ensureLoaded();
        synchronized( lock ) {
            UserGroupInfo group = groups.get( groupID );
            if( group == null ) {
                return;
            }
            GroupTypeDef def = groupTypes.get( group.getType() );
            if( def != null && def.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventRemoval ) ) {
                throw new IllegalArgumentException( "Groups of the type " + group.getType() + " can not be deleted." );
            }
            List<UserGroupInfo> descendants = new ArrayList<>( UserGroupTreeUtils.findDescendantGroups( group, getAllGroupsIncludingDeactivated() ).getDescendantGroups() );
            Collections.reverse( descendants );
            descendants.add( group );
            for( UserGroupInfo toDelete : descendants ) {
                persistence.delete( toDelete.getID() );
                groups.remove( toDelete.getID() );
                deleted.add( toDelete );
            }
        }
        for( UserGroupInfo group : deleted ) {
            if( dataCache != null ) {
                dataCache.fireRemoved( group );
            }
            for( UserGroupEventListener listener : listeners ) {
                listener.groupDeleted( group );
            }
        }
    }

    @Override
    public void deactivateGroup( GUID groupID, boolean removeMembershipData ) {
        List<UserGroupInfo> changed = new ArrayList<>();
        synchronized( lock ) {
            UserGroupInfo group = requireGroup( groupID );
            GroupTypeDef def = groupTypes.get( group.getType() );
            if( def != null && def.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventDeactivation ) ) {
                throw new IllegalArgumentException( "Groups of the type " + group.getType() + " can not be deactivated." );
            }
            List<UserGroupInfo> all = new ArrayList<>();
            all.add( group );
            all.addAll( UserGroupTreeUtils.findDescendantGroups( group, getAllGroupsIncludingDeactivated() ).getDescendantGroups() );
            for( UserGroupInfo toDeactivate : all ) {
                if( toDeactivate.isActive() || removeMembershipData ) {
                    UserGroupInfo after = persistence.deactivate( toDeactivate.getID(), removeMembershipData, System.currentTimeMillis() );
                    store( toDeactivate, after );
                    changed.add( after );
                }
            }
        }
        for( UserGroupInfo group : changed ) {
            for( UserGroupEventListener listener : listeners ) {
                listener.groupDeactivated( group );
            }
        }
    }

    @Override
    public void reactivateGroup( GUID groupID ) {
        reactivateGroup( groupID, false );
    }

    @Override
    public void reactivateGroup( GUID groupID, boolean includeDescendants ) {
        List<UserGroupInfo> changed = new ArrayList<>();
        synchronized( lock ) {
            UserGroupInfo group = requireGroup( groupID );
            if( group.getParentID() != null ) {
                UserGroupInfo parent = groups.get( group.getParentID() );
                if( parent != null && !parent.isActive() ) {
                    throw new IllegalArgumentException( "The parent group is deactivated." );
                }
            }
            List<UserGroupInfo> all = new ArrayList<>();
            all.add( group );
            if( includeDescendants ) {
                all.addAll( UserGroupTreeUtils.findDescendantGroups( group, getAllGroupsIncludingDeactivated() ).getDescendantGroups() );
            }
            for( UserGroupInfo toReactivate : all ) {
                if( !toReactivate.isActive() ) {
                    UserGroupInfo after = persistence.reactivate( toReactivate.getID(), System.currentTimeMillis() );
                    store( toReactivate, after );
                    changed.add( after );
                }
            }
        }
        for( UserGroupInfo group : changed ) {
            for( UserGroupEventListener listener : listeners ) {
                listener.groupReactivated( group );
            }
        }
    }

    @Override
    public boolean hasInactiveDescendants( GUID groupID ) {
        UserGroupInfo group = groups.get( groupID );
        if( group == null ) {
            return false;
        }
        for( UserGroupInfo descendant : UserGroupTreeUtils.findDescendantGroups( group, getAllGroupsIncludingDeactivated() ).getDescendantGroups() ) {
            if( !descendant.isActive() ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void renameGroup( GUID groupID, String newGroupName ) {
        UserGroupInfo before;
        UserGroupInfo after;
        synchronized( lock ) {
            before = requireGroup( groupID );
            GroupTypeDef def = requireType( before.getType() );
            if( def.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventRenaming ) ) {
                throw new IllegalArgumentException( "Groups of the type " + before.getType() + " can not be renamed." );
            }
            if( newGroupName == null || newGroupName.trim().isEmpty() ) {
                throw new IllegalArgumentException( "The group name must not be empty." );
            }
            if( newGroupName.equals( before.getName() ) ) {
                return;
            }
            UserGroupInfo other = getGroup( newGroupName, before.getType() );
            if( !def.allowsNonUniqueNames() && other != null && !other.getID().equals( groupID ) ) {
                throw new IllegalArgumentException( "A group \"" + newGroupName + "\" of the type " + before.getType() + " exists already." );
            }
            after = persistence.setGroupName( groupID, newGroupName, System.currentTimeMillis() );
            store( before, after );
        }
        for( UserGroupEventListener listener : listeners ) {
            listener.groupRenamed( before.getName(), after );
        }
    }

    @Override
    public void updateGroupData( GUID groupID, MutableUserGroupData groupData ) {
        if( groupData == null ) {
            throw new IllegalArgumentException( "group data must not be null" );
        }
        for( UserGroupField<Object> field : groupData.getIncludedFields() ) {
            field.validate( groupData.get( field ) );
        }
        UserGroupInfo after;
        synchronized( lock ) {
            UserGroupInfo before = requireGroup( groupID );
            after = persistence.updateGroupData( groupID, System.currentTimeMillis(), groupData.copy() );
            store( before, after );
        }
        for( UserGroupEventListener listener : listeners ) {
            listener.groupDataUpdated( after );
        }
    }

    @Override
    public void updateGroupMembers( GUID groupID, Map<GUID, Set<MembershipType>> membersToAdd, Map<GUID, Set<MembershipType>> membersToRemove ) {
        Map<GUID, Set<MembershipType>> add = membersToAdd == null ? Collections.emptyMap() : membersToAdd;
        Map<GUID, Set<MembershipType>> remove = membersToRemove == null ? Collections.emptyMap() : membersToRemove;
        UserGroupInfo after;
        synchronized( lock ) {
            UserGroupInfo before = requireGroup( groupID );
            GroupTypeDef def = requireType( before.getType() );
            if( def.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventMembershipEditing ) ) {
                throw new IllegalArgumentException( "The members of groups of the type " + before.getType() + " can not be edited." );
            }
            for( Set<MembershipType> types : add.values() ) {
                for( MembershipType type : types ) {
                    if( !def.getMembershipTypes().contains( type ) ) {
                        throw new IllegalArgumentException( "Groups of the type " + before.getType() + " have no membership type " + type );
                    }
                }
            }
            after = persistence.updateMembers( groupID, System.currentTimeMillis(), add, remove );
            store( before, after );
        }
        for( UserGroupEventListener listener : listeners ) {
            listener.groupMembersUpdated( after, add, remove );
        }
    }

    @Override
    public void updateUserGroupMembership( GUID userAccountID, Map<GUID, Set<MembershipType>> groupsToAddUserTo, Map<GUID, Set<MembershipType>> groupsToRemoveUserFrom ) {
        Set<GUID> groupIDs = new LinkedHashSet<>();
        if( groupsToAddUserTo != null ) {
            groupIDs.addAll( groupsToAddUserTo.keySet() );
        }
        if( groupsToRemoveUserFrom != null ) {
            groupIDs.addAll( groupsToRemoveUserFrom.keySet() );
        }
        for( GUID groupID : groupIDs ) {
            Map<GUID, Set<MembershipType>> add = new HashMap<>();
            Map<GUID, Set<MembershipType>> remove = new HashMap<>();
            if( groupsToAddUserTo != null && groupsToAddUserTo.containsKey( groupID ) ) {
                add.put( userAccountID, groupsToAddUserTo.get( groupID ) );
            }
            if( groupsToRemoveUserFrom != null && groupsToRemoveUserFrom.containsKey( groupID ) ) {
                remove.put( userAccountID, groupsToRemoveUserFrom.get( groupID ) );
            }
            updateGroupMembers( groupID, add, remove );
        }
    }

    @Override
    public void addUserToGroup( GUID userAccountID, GUID groupID, MembershipType... membershipTypes ) {
        updateGroupMembers( groupID, Collections.singletonMap( userAccountID, new HashSet<>( Arrays.asList( membershipTypes ) ) ), null );
    }

    @Override
    public void removeUserFromGroup( GUID userAccountID, GUID groupID, MembershipType... membershipTypes ) {
        updateGroupMembers( groupID, null, Collections.singletonMap( userAccountID, new HashSet<>( Arrays.asList( membershipTypes ) ) ) );
    }

    @Override
    public void removeUserFromAllGroups( GUID userAccountID ) {
        Map<GUID, Set<MembershipType>> remove = Collections.singletonMap( userAccountID, Collections.emptySet() );
        for( UserGroupInfo group : getAllGroupsIncludingDeactivated() ) {
            if( group.hasMember( userAccountID ) ) {
                UserGroupInfo after;
                synchronized( lock ) {
                    after = persistence.updateMembers( group.getID(), System.currentTimeMillis(), Collections.emptyMap(), remove );
                    store( group, after );
                }
                for( UserGroupEventListener listener : listeners ) {
                    listener.groupMembersUpdated( after, Collections.emptyMap(), remove );
                }
            }
        }
    }

    @Override
    public void updateGroupPermissions( GUID groupID, Set<Permission> permissionsToAdd, Set<Permission> permissionsToRemove ) {
        Set<String> add = new HashSet<>();
        Set<String> remove = new HashSet<>();
        if( permissionsToAdd != null ) {
            permissionsToAdd.forEach( p -> add.add( p.getKey() ) );
        }
        if( permissionsToRemove != null ) {
            permissionsToRemove.forEach( p -> remove.add( p.getKey() ) );
        }
        UserGroupInfo after;
        synchronized( lock ) {
            UserGroupInfo before = requireGroup( groupID );
            GroupTypeDef def = requireType( before.getType() );
            if( def.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventPermissionEditing ) ) {
                throw new IllegalArgumentException( "The permissions of groups of the type " + before.getType() + " can not be edited." );
            }
            after = persistence.updatePermissions( groupID, System.currentTimeMillis(), add, remove );
            store( before, after );
        }
        for( UserGroupEventListener listener : listeners ) {
            listener.groupPermissionsUpdated( after );
        }
    }

    @Override
    public InputStream getBinaryData( GUID groupID, BinaryDataKey key ) {
        return persistence.loadBinaryData( groupID, key.getKey() );
    }

    @Override
    public void storeBinaryData( GUID groupID, BinaryDataKey key, InputStream in, int length ) {
        synchronized( lock ) {
            UserGroupInfo before = requireGroup( groupID );
            store( before, persistence.saveBinaryData( groupID, key.getKey(), in, length, System.currentTimeMillis() ) );
        }
    }

    @Override
    public void deleteBinaryData( GUID groupID, BinaryDataKey key ) {
        synchronized( lock ) {
            UserGroupInfo before = requireGroup( groupID );
            store( before, persistence.deleteBinaryData( groupID, key.getKey(), System.currentTimeMillis() ) );
        }
    }

    @Override
    public Map<String, String> getAllGroupDisplayNames() {
        Map<String, String> names = new LinkedHashMap<>();
        for( UserGroupInfo group : getAllGroupsIncludingDeactivated() ) {
            names.put( group.getID().toString(), group.getDisplayName() );
        }
        return names;
    }

    @Override
    public Set<UserGroupInfo> getAllGroups() {
        Set<UserGroupInfo> result = new HashSet<>();
        for( UserGroupInfo group : getAllGroupsIncludingDeactivated() ) {
            if( group.isActive() ) {
                result.add( group );
            }
        }
        return result;
    }

    @Override
    public Set<UserGroupInfo> getAllGroupsIncludingDeactivated() {
        ensureLoaded();
        synchronized( groups ) {
            return new HashSet<>( groups.values() );
        }
    }

    @Override
    public Set<UserGroupInfo> getGroups( GroupType groupType ) {
        Set<UserGroupInfo> result = new HashSet<>();
        for( UserGroupInfo group : getAllGroups() ) {
            if( group.getType().equals( groupType ) ) {
                result.add( group );
            }
        }
        return result;
    }

    @Override
    public Set<UserGroupInfo> getGroupsIncludingDeactivated( GroupType groupType ) {
        Set<UserGroupInfo> result = new HashSet<>();
        for( UserGroupInfo group : getAllGroupsIncludingDeactivated() ) {
            if( group.getType().equals( groupType ) ) {
                result.add( group );
            }
        }
        return result;
    }

    /**
     * The groups of an account: those it is a member of, the group of all users, the authentication groups that
     * its login reports and, if wanted, the groups below a group it is a member of whose type inherits the members.
     */
    @Override
    public Set<UserGroupInfo> getGroupsForUser( GUID userAccountID, boolean includeDeactivated, boolean includeInheritedMembership ) {
        Set<UserGroupInfo> all = getAllGroupsIncludingDeactivated();
        Set<UserGroupInfo> result = new HashSet<>();
        for( UserGroupInfo group : all ) {
            if( group.hasMember( userAccountID ) || UsersAndGroups.GROUPTYPE_ALLUSERS.equals( group.getType() )
                || (group.isAuthenticationGroup() && authGroupMembersProvider != null && authGroupMembersProvider.getAuthGroupMemberIDs( group.getName() ).contains( userAccountID )) ) {
                result.add( group );
            }
        }
        if( includeInheritedMembership ) {
            for( UserGroupInfo group : new ArrayList<>( result ) ) {
                GroupTypeDef def = groupTypes.get( group.getType() );
                if( def != null && def.inheritsMembershipsFromParent() ) {
                    result.addAll( UserGroupTreeUtils.findDescendantGroups( group, all ).getDescendantGroups() );
                }
            }
        }
        if( !includeDeactivated ) {
            result.removeIf( group -> !group.isActive() );
        }
        return result;
    }

    @Override
    public UserGroupInfo getGroup( GUID groupID ) {
        ensureLoaded();
        return groupID == null ? null : groups.get( groupID );
    }

    @Override
    public UserGroupInfo getGroup( String groupName, GroupType groupType ) {
        for( UserGroupInfo group : getAllGroupsIncludingDeactivated() ) {
            if( group.getType().equals( groupType ) && group.getName().equals( groupName ) ) {
                return group;
            }
        }
        return null;
    }

    @Override
    public void registerListener( UserGroupEventListener listener ) {
        if( listener != null && !listeners.contains( listener ) ) {
            listeners.add( listener );
        }
    }

    @Override
    public void unregisterListener( UserGroupEventListener listener ) {
        listeners.remove( listener );
    }

    @Override
    public List<UserGroupField<?>> getAllFields() {
        return new ArrayList<>( fields );
    }

    @Override
    public UserGroupField<Object> getField( String fieldKey ) {
        for( UserGroupField<Object> field : fields ) {
            if( field.getKey().equals( fieldKey ) ) {
                return field;
            }
        }
        return null;
    }

    @Override
    public SearchResult<GUID> search( String phrase, List<SearchExpression> additionalExpressions, List<SearchExpression> boostingExpressions, int maxResults,
                                      SearchID searchID ) {
        return search( phrase, additionalExpressions, boostingExpressions, maxResults, searchID, Collections.emptySet(), null );
    }

    /**
     * Searches with the search engine; without one, the groups whose name or values contain every word of the phrase.
     */
    @Override
    public SearchResult<GUID> search( String phrase, List<SearchExpression> additionalExpressions, List<SearchExpression> boostingExpressions, int maxResults,
                                      SearchID searchID, Set<SearchTag> searchTags, List<TokenMatcher<GUID>> tokenMatcher ) {
        ensureLoaded();
        if( searchEngine != null ) {
            return searchEngine.search( BaseUserManager.createCommand( searchEngine, phrase, additionalExpressions, boostingExpressions, maxResults, searchID,
                                                                     searchTags, tokenMatcher ) );
        }
        String[] words = phrase == null ? new String[0] : phrase.trim().toLowerCase( Locale.ROOT ).split( "\\s+" );
        UserGroupSearchDataCache cache = dataCache != null ? dataCache : new UserGroupSearchDataCache( groups, fields );
        List<SearchResultEntry<GUID>> entries = new ArrayList<>();
        boolean partial = false;
        for( UserGroupInfo group : getAllGroupsIncludingDeactivated() ) {
            Map<String, Object> values = cache.getCacheEntry( group.getID() );
            if( values == null ) {
                continue;
            }
            int score = BaseUserManager.score( words, values );
            if( score < 0 ) {
                continue;
            }
            if( maxResults > 0 && entries.size() >= maxResults ) {
                partial = true;
                break;
            }
            entries.add( new SearchResultEntry<>( group.getID(), score ) );
        }
        Collections.sort( entries );
        return new SearchResult<>( entries, partial );
    }

    @Override
    public IndexSearchEngine<GUID> getSearchEngine() {
        ensureLoaded();
        return searchEngine;
    }
}
