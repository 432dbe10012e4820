// Stand-in for the platform's definition of a group type, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.groups;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Describes a group type: its membership types, its restrictions and how it is shown. Plugins register their own.
 */
public class GroupTypeDef {

    /**
     * What may not be done with the groups of a type.
     */
    public enum GroupTypeRestrictions {
        /** no group of the type may be created */
        PreventCreation,
        /** its groups may not be deactivated */
        PreventDeactivation,
        /** its groups may not be renamed */
        PreventRenaming,
        /** the members may not be edited */
        PreventMembershipEditing,
        /** the permissions may not be edited */
        PreventPermissionEditing,
        /** its groups may not be deleted */
        PreventRemoval
    }

    private final int priority;

    private final GroupType groupType;

    private final Set<MembershipType> membershipTypes;

    private final MemberToTypeCardinality cardinality;

    private final Set<GroupTypeRestrictions> restrictions = EnumSet.noneOf( GroupTypeRestrictions.class );

    /**
     * A type whose members have no membership types.
     * @param priority the order when listed
     * @param groupType the type
     * @param restrictions what may not be done
     */
    public GroupTypeDef( int priority, GroupType groupType, GroupTypeRestrictions... restrictions ) {
        this( priority, groupType, Collections.emptySet(), MemberToTypeCardinality.Any, restrictions );
    }

    /**
     * @param priority the order when listed
     * @param groupType the type
     * @param membershipTypes the membership types its members may have
     * @param cardinality how many membership types a member has
     * @param restrictions what may not be done
     */
    public GroupTypeDef( int priority, GroupType groupType, Set<MembershipType> membershipTypes, MemberToTypeCardinality cardinality,
                         GroupTypeRestrictions... restrictions ) {
        if( groupType == null ) {
            throw new IllegalArgumentException( "group type must not be null" );
        }
        this.priority = priority;
        this.groupType = groupType;
        this.membershipTypes = Collections.unmodifiableSet( new LinkedHashSet<>( membershipTypes == null ? Collections.emptySet() : membershipTypes ) );
        this.cardinality = cardinality == null ? MemberToTypeCardinality.Any : cardinality;
        this.restrictions.addAll( Arrays.asList( restrictions ) );
    }

    /**
     * @return the order when listed
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @return the type
     */
    public GroupType getGroupType() {
        return groupType;
    }

    /**
     * @return the membership types its members may have
     */
    public Set<MembershipType> getMembershipTypes() {
        return membershipTypes;
    }

    /**
     * @return how many membership types a member has
     */
    public MemberToTypeCardinality getMemberToTypeCardinality() {
        return cardinality;
    }

    /**
     * @param restriction a restriction
     * @return whether the type has it
     */
    public boolean isRestrictedBy( GroupTypeRestrictions restriction ) {
        return restrictions.contains( restriction );
    }

    /**
     * @return the name to show
     */
    public String getDisplayName() {
        return groupType.getName();
    }

    /**
     * @return the description to show
     */
    public String getDescription() {
        return "";
    }

    /**
     * @return the label of the action that creates a group
     */
    public String getCreateLabel() {
        return getDisplayName();
    }

    /**
     * @param size the size in pixels
     * @return the icon or null
     */
    public URL getIconURL( int size ) {
        return null;
    }

    /**
     * @return whether groups of the type may have the same name
     */
    public boolean allowsNonUniqueNames() {
        return false;
    }

    /**
     * @return whether a group has the members of its parent too
     */
    public boolean inheritsMembershipsFromParent() {
        return false;
    }

    /**
     * @return the maximum depth of the tree of groups, 0 for flat groups
     */
    public int getMaxTreeLevel() {
        return 0;
    }

    /**
     * @return whether the groups of the type are made by the system
     */
    public boolean isSystemGroup() {
        return false;
    }

    @Override
    public int hashCode() {
        return groupType.hashCode();
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof GroupTypeDef && groupType.equals( ((GroupTypeDef)obj).groupType );
    }

    @Override
    public String toString() {
        return groupType.getName();
    }
}
