// Stand-in for the platform's group manager, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.groups;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.UserGroupManagerFactory;
import com.inet.usersandgroups.api.user.BinaryDataKey;

/**
 * Keeps the user groups. The instance is created by the {@link UserGroupManagerFactory} that a plugin registers; the
 * work is done by {@link BaseUserGroupManager} over a persistence.
 */
public abstract class UserGroupManager {

    private static volatile UserGroupManager instance;

    private static boolean creating;

    /**
     * @return the group manager, created on first use by the registered factory
     * @throws IllegalStateException if no factory is registered
     */
    public static UserGroupManager getInstance() {
        UserGroupManager manager = instance;
        if( manager == null ) {
            synchronized( UserGroupManager.class ) {
                manager = instance;
                if( manager == null ) {
                    UserGroupManagerFactory factory = ServerPluginManager.getInstance().getOptionalInstance( UserGroupManagerFactory.class );
                    if( factory == null ) {
                        throw new IllegalStateException( "No group manager factory is registered." );
                    }
                    if( creating ) {
                        throw new IllegalStateException( "The group manager is used while it is created." );
                    }
                    creating = true;
                    try {
                        instance = manager = factory.createManager( false, null );
                    } finally {
                        creating = false;
                    }
                }
            }
        }
        return manager;
    }

    /**
     * There is no separate recovery mode here: this is the same manager as {@link #getInstance()}.
     * @return the group manager
     */
    public static UserGroupManager getRecoveryEnabledInstance() {
        return getInstance();
    }

    /**
     * @param userAccountID an account
     * @return the active groups of the account, with the inherited memberships
     */
    public Set<UserGroupInfo> getGroupsForUser( GUID userAccountID ) {
        return getGroupsForUser( userAccountID, false, true );
    }

    /**
     * @param userAccountID an account
     * @return all groups of the account, with the deactivated ones and the inherited memberships
     */
    public Set<UserGroupInfo> getGroupsForUserIncludingDeactivated( GUID userAccountID ) {
        return getGroupsForUser( userAccountID, true, true );
    }

    /**
     * @param key the name and type
     * @return the group or null
     */
    public UserGroupInfo getGroup( UserGroupKey key ) {
        return getGroup( key.getName(), key.getType() );
    }

    /**
     * @param group a group
     * @return the names of the group and its parents, from the top, joined by "/"
     */
    public String getFullDisplayName( UserGroupInfo group ) {
        GUID groupID = group.getID();
        StringBuilder name = new StringBuilder( group.getDisplayName() );
        Set<GUID> seen = new LinkedHashSet<>();
        seen.add( groupID );
        while( group.getParentID() != null && seen.add( group.getParentID() ) ) {
            group = getGroup( group.getParentID() );
            if( group == null ) {
                break;
            }
            name.insert( 0, group.getDisplayName() + "/" );
        }
        return name.toString();
    }

    /**
     * @param groupName the name
     * @param groupType the type
     * @param groupData the field values
     * @return the ID of the new group
     */
    public abstract GUID createGroup( String groupName, GroupType groupType, MutableUserGroupData groupData );

    /**
     * @param parentID the parent or null
     * @param groupName the name
     * @param groupType the type
     * @param groupData the field values
     * @return the ID of the new group
     */
    public abstract GUID createGroup( GUID parentID, String groupName, GroupType groupType, MutableUserGroupData groupData );

    /**
     * @param groupID the group
     * @param parentID the new parent or null
     */
    public abstract void setParentGroup( GUID groupID, GUID parentID );

    /**
     * @param groupID the group to delete
     */
    public abstract void deleteGroup( GUID groupID );

    /**
     * @param groupID the group
     * @param removeMembershipData whether the members are removed
     */
    public abstract void deactivateGroup( GUID groupID, boolean removeMembershipData );

    /**
     * @param groupID the group
     */
    public abstract void reactivateGroup( GUID groupID );

    /**
     * @param groupID the group
     * @param includeDescendants whether the groups below are reactivated too
     */
    public abstract void reactivateGroup( GUID groupID, boolean includeDescendants );

    /**
     * @param groupID the group
     * @return whether a group below it is deactivated
     */
    public abstract boolean hasInactiveDescendants( GUID groupID );

    /**
     * @param groupID the group
     * @param newGroupName the new name
     */
    public abstract void renameGroup( GUID groupID, String newGroupName );

    /**
     * @param groupID the group
     * @param groupData the values to change
     */
    public abstract void updateGroupData( GUID groupID, MutableUserGroupData groupData );

    /**
     * @param groupID the group
     * @param membersToAdd the members and types to add
     * @param membersToRemove the members and types to remove
     */
    public abstract void updateGroupMembers( GUID groupID, Map<GUID, Set<MembershipType>> membersToAdd, Map<GUID, Set<MembershipType>> membersToRemove );

    /**
     * @param userAccountID the account
     * @param groupsToAddUserTo the groups and types to add the account to
     * @param groupsToRemoveUserFrom the groups and types to remove the account from
     */
    public abstract void updateUserGroupMembership( GUID userAccountID, Map<GUID, Set<MembershipType>> groupsToAddUserTo,
                                                    Map<GUID, Set<MembershipType>> groupsToRemoveUserFrom );

    /**
     * @param userAccountID the account
     * @param groupID the group
     * @param membershipTypes the membership types
     */
    public abstract void addUserToGroup( GUID userAccountID, GUID groupID, MembershipType... membershipTypes );

    /**
     * @param userAccountID the account
     * @param groupID the group
     * @param membershipTypes the membership types to remove, none for the whole membership
     */
    public abstract void removeUserFromGroup( GUID userAccountID, GUID groupID, MembershipType... membershipTypes );

    /**
     * @param userAccountID the account to remove from all groups
     */
    public abstract void removeUserFromAllGroups( GUID userAccountID );

    /**
     * @param groupID the group
     * @param permissionsToAdd the permissions to give
     * @param permissionsToRemove the permissions to take
     */
    public abstract void updateGroupPermissions( GUID groupID, Set<Permission> permissionsToAdd, Set<Permission> permissionsToRemove );

    /**
     * @param groupID the group
     * @param key the key
     * @return the data or null
     */
    public abstract InputStream getBinaryData( GUID groupID, BinaryDataKey key );

    /**
     * @param groupID the group
     * @param key the key
     * @param in the data
     * @param length the length in bytes
     */
    public abstract void storeBinaryData( GUID groupID, BinaryDataKey key, InputStream in, int length );

    /**
     * @param groupID the group
     * @param key the key
     */
    public abstract void deleteBinaryData( GUID groupID, BinaryDataKey key );

    /**
     * @return the display names of all groups by ID text
     */
    public abstract Map<String, String> getAllGroupDisplayNames();

    /**
     * @return the active groups
     */
    public abstract Set<UserGroupInfo> getAllGroups();

    /**
     * @return all groups
     */
    public abstract Set<UserGroupInfo> getAllGroupsIncludingDeactivated();

    /**
     * @param groupType a type
     * @return its active groups
     */
    public abstract Set<UserGroupInfo> getGroups( GroupType groupType );

    /**
     * @param groupType a type
     * @return all its groups
     */
    public abstract Set<UserGroupInfo> getGroupsIncludingDeactivated( GroupType groupType );

    /**
     * @param userAccountID an account
     * @param includeDeactivated whether deactivated groups are included
     * @param includeInheritedMembership whether groups whose membership the account inherits are included
     * @return the groups of the account
     */
    public abstract Set<UserGroupInfo> getGroupsForUser( GUID userAccountID, boolean includeDeactivated, boolean includeInheritedMembership );

    /**
     * @param groupID the ID
     * @return the group or null
     */
    public abstract UserGroupInfo getGroup( GUID groupID );

    /**
     * @param groupName the name
     * @param groupType the type
     * @return the group or null
     */
    public abstract UserGroupInfo getGroup( String groupName, GroupType groupType );

    /**
     * @param listener the listener to add
     */
    public abstract void registerListener( UserGroupEventListener listener );

    /**
     * @param listener the listener to remove
     */
    public abstract void unregisterListener( UserGroupEventListener listener );

    /**
     * @return the group fields
     */
    public abstract List<UserGroupField<?>> getAllFields();

    /**
     * @param fieldKey the key
     * @return the group field or null
     */
    public abstract UserGroupField<Object> getField( String fieldKey );

    /**
     * @param phrase the search phrase
     * @param additionalExpressions filtering expressions
     * @param boostingExpressions expressions that change the score
     * @param maxResults the maximum count of results
     * @param searchID to cancel, may be null
     * @return the result
     */
    public abstract SearchResult<GUID> search( String phrase, List<SearchExpression> additionalExpressions, List<SearchExpression> boostingExpressions, int maxResults,
                                               SearchID searchID );

    /**
     * @param phrase the search phrase
     * @param additionalExpressions filtering expressions
     * @param boostingExpressions expressions that change the score
     * @param maxResults the maximum count of results
     * @param searchID to cancel, may be null
     * @param searchTags the tags for "is:" tokens
     * @param tokenMatcher additional token matchers or null
     * @return the result
     */
    public abstract SearchResult<GUID> search( String phrase, List<SearchExpression> additionalExpressions, List<SearchExpression> boostingExpressions, int maxResults,
                                               SearchID searchID, Set<SearchTag> searchTags, List<TokenMatcher<GUID>> tokenMatcher );

    /**
     * @return the search engine of the groups
     */
    public abstract IndexSearchEngine<GUID> getSearchEngine();
}
