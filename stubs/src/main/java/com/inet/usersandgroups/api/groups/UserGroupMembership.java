// Stand-in for the platform's members of a group, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.groups;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.inet.id.GUID;

/**
 * The members of a group, each with its membership types.
 */
public class UserGroupMembership {

    /** the members with their membership types */
    protected final Map<GUID, Set<MembershipType>> members = new LinkedHashMap<>();

    private final Set<MembershipType> allMembershipTypes;

    private final MemberToTypeCardinality cardinality;

    /**
     * An empty membership.
     * @param allMembershipTypes the membership types that the group type offers
     */
    public UserGroupMembership( Set<MembershipType> allMembershipTypes ) {
        this( allMembershipTypes, MemberToTypeCardinality.Any, Collections.emptyMap() );
    }

    /**
     * @param allMembershipTypes the membership types that the group type offers
     * @param cardinality how many membership types a member has
     * @param members the members with their types
     */
    public UserGroupMembership( Set<MembershipType> allMembershipTypes, MemberToTypeCardinality cardinality, Map<GUID, Set<MembershipType>> members ) {
        this.allMembershipTypes = Collections.unmodifiableSet( new LinkedHashSet<>( allMembershipTypes ) );
        this.cardinality = cardinality == null ? MemberToTypeCardinality.Any : cardinality;
        members.forEach( ( id, types ) -> this.members.put( id, new LinkedHashSet<>( types == null ? Collections.emptySet() : types ) ) );
    }

    /**
     * @return a message if a member breaks the rules of the group type, else empty
     */
    public Optional<String> validate() {
        for( Map.Entry<GUID, Set<MembershipType>> entry : members.entrySet() ) {
            for( MembershipType type : entry.getValue() ) {
                if( !allMembershipTypes.contains( type ) ) {
                    return Optional.of( "Member " + entry.getKey() + " has the unknown membership type " + type );
                }
            }
            if( cardinality == MemberToTypeCardinality.One && !allMembershipTypes.isEmpty() && entry.getValue().size() != 1 ) {
                return Optional.of( "Member " + entry.getKey() + " must have exactly one membership type but has " + entry.getValue() );
            }
        }
        return Optional.empty();
    }

    /**
     * @return the IDs of the members
     */
    public Set<GUID> getMemberIDs() {
        return new HashSet<>( members.keySet() );
    }

    /**
     * @param membershipType a membership type
     * @return the IDs of the members with this type
     */
    public Set<GUID> getMemberIDs( MembershipType membershipType ) {
        Set<GUID> result = new HashSet<>();
        members.forEach( ( id, types ) -> {
            if( types.contains( membershipType ) ) {
                result.add( id );
            }
        } );
        return result;
    }

    /**
     * @param userID an account
     * @return whether it is a member
     */
    public boolean contains( GUID userID ) {
        return members.containsKey( userID );
    }

    /**
     * @return whether there are no members
     */
    public boolean isEmpty() {
        return members.isEmpty();
    }

    /**
     * @param userID an account
     * @return its membership types, empty if it is no member
     */
    public Set<MembershipType> getMembershipTypes( GUID userID ) {
        Set<MembershipType> types = members.get( userID );
        return types == null ? Collections.emptySet() : Collections.unmodifiableSet( types );
    }

    /**
     * @return the membership types that the group type offers
     */
    public Set<MembershipType> getAllMembershipTypes() {
        return allMembershipTypes;
    }

    /**
     * @return how many membership types a member has
     */
    public MemberToTypeCardinality getMemberToTypeCardinality() {
        return cardinality;
    }

    @Override
    public int hashCode() {
        return members.hashCode();
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof UserGroupMembership && members.equals( ((UserGroupMembership)obj).members );
    }
}
