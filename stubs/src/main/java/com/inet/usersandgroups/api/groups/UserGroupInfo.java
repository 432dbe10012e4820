// Stand-in for the platform's user group, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.groups;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserGroupField;

/**
 * An unchangeable snapshot of a group: ID, parent, name, type, members, field values and permissions.
 */
public class UserGroupInfo {

    private final GUID parentID;

    private final GUID id;

    private final String name;

    private final GroupType type;

    private final long lastModified;

    private final UserGroupMembership membership;

    private final MutableUserGroupData groupData;

    private final Set<Permission> permissions;

    private final boolean active;

    /**
     * @param parentID the parent group or null
     * @param id the ID
     * @param name the name
     * @param type the type
     * @param lastModified the time of the last change
     * @param membership the members
     * @param groupData the field values
     * @param permissions the permissions given to the group
     * @param active whether the group is active
     */
    protected UserGroupInfo( GUID parentID, GUID id, String name, GroupType type, long lastModified, UserGroupMembership membership, MutableUserGroupData groupData,
                             Set<Permission> permissions, boolean active ) {
        this.parentID = parentID;
        this.id = id;
        this.name = name;
        this.type = type;
        this.lastModified = lastModified;
        this.membership = membership == null ? new UserGroupMembership( Collections.emptySet() ) : membership;
        this.groupData = groupData == null ? new MutableUserGroupData() : groupData.copy();
        this.permissions = permissions == null ? Collections.emptySet() : Collections.unmodifiableSet( new HashSet<>( permissions ) );
        this.active = active;
    }

    /**
     * Creates an active group.
     * @param parentID the parent group or null
     * @param id the ID
     * @param name the name
     * @param type the type
     * @param lastModified the time of the last change
     * @param membership the members
     * @param groupData the field values
     * @param permissions the permissions given to the group
     * @return the group
     */
    public static UserGroupInfo create( GUID parentID, GUID id, String name, GroupType type, long lastModified, UserGroupMembership membership,
                                        MutableUserGroupData groupData, Set<Permission> permissions ) {
        return new UserGroupInfo( parentID, id, name, type, lastModified, membership, groupData, permissions, true );
    }

    /**
     * @param parentID the parent group or null
     * @param id the ID
     * @param name the name
     * @param type the type
     * @param lastModified the time of the last change
     * @param membership the members
     * @param groupData the field values
     * @param permissions the permissions given to the group
     * @param active whether the group is active
     * @return the group
     */
    public static UserGroupInfo create( GUID parentID, GUID id, String name, GroupType type, long lastModified, UserGroupMembership membership,
                                        MutableUserGroupData groupData, Set<Permission> permissions, boolean active ) {
        return new UserGroupInfo( parentID, id, name, type, lastModified, membership, groupData, permissions, active );
    }

    /**
     * @param newMembership the members of the copy
     * @return a copy with other members
     */
    public UserGroupInfo copyWith( UserGroupMembership newMembership ) {
        return new UserGroupInfo( parentID, id, name, type, lastModified, newMembership, groupData, permissions, active );
    }

    /**
     * @return the ID
     */
    public GUID getID() {
        return id;
    }

    /**
     * @return the ID as text, the key of the group in lists
     */
    public String getKey() {
        return id.toString();
    }

    /**
     * @return whether the group has a parent
     */
    public boolean hasParent() {
        return parentID != null;
    }

    /**
     * @return the parent group or null
     */
    public GUID getParentID() {
        return parentID;
    }

    /**
     * @return the name and type
     */
    public UserGroupKey getGroupKey() {
        return UserGroupKey.of( name, type );
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the name to show
     */
    public String getDisplayName() {
        return name;
    }

    /**
     * @return the type
     */
    public GroupType getType() {
        return type;
    }

    /**
     * @return whether it is a group that a login source reports
     */
    public boolean isAuthenticationGroup() {
        return UsersAndGroups.GROUPTYPE_AUTH.equals( type );
    }

    /**
     * @return the time of the last change
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * @return whether the group is active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @return the permissions given to the group
     */
    public Set<Permission> getPermissions() {
        return permissions;
    }

    /**
     * @return the IDs of the members
     */
    public Set<GUID> getMemberIDs() {
        return membership.getMemberIDs();
    }

    /**
     * @param membershipType a membership type
     * @return the IDs of the members with this type
     */
    public Set<GUID> getMemberIDs( MembershipType membershipType ) {
        return membership.getMemberIDs( membershipType );
    }

    /**
     * @return whether the group has members
     */
    public boolean hasMembers() {
        return !membership.isEmpty();
    }

    /**
     * @param userID an account
     * @return whether it is a member
     */
    public boolean hasMember( GUID userID ) {
        return membership.contains( userID );
    }

    /**
     * @return the membership types that the group type offers
     */
    public Set<MembershipType> getAllMembershipTypes() {
        return membership.getAllMembershipTypes();
    }

    /**
     * @param userID an account
     * @return its membership types
     */
    public Set<MembershipType> getMembershipTypes( GUID userID ) {
        return membership.getMembershipTypes( userID );
    }

    /**
     * @return how many membership types a member has
     */
    public MemberToTypeCardinality getMemberToTypeCardinality() {
        return membership.getMemberToTypeCardinality();
    }

    /**
     * @param field a field
     * @param <VALUE> the value type
     * @return the value, or the field's default
     */
    public <VALUE> VALUE getValue( UserGroupField<VALUE> field ) {
        if( groupData.containsField( field ) ) {
            return field.copyValue( groupData.get( field ) );
        }
        return field.copyValue( field.getDefaultValue() );
    }

    /**
     * @return the fields with values
     */
    public Set<UserGroupField<Object>> getIncludedFields() {
        return groupData.getIncludedFields();
    }

    @Override
    public int hashCode() {
        return Objects.hash( id, lastModified );
    }

    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof UserGroupInfo) ) {
            return false;
        }
        UserGroupInfo other = (UserGroupInfo)obj;
        return Objects.equals( id, other.getID() ) && Objects.equals( parentID, other.getParentID() ) && Objects.equals( name, other.getName() )
            && Objects.equals( type, other.getType() ) && lastModified == other.getLastModified() && active == other.isActive();
    }

    @Override
    public String toString() {
        return "UserGroupInfo[" + id + ", " + type + ", " + name + "]";
    }
}
