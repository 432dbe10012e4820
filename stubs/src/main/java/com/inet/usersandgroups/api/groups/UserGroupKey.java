// Stand-in for the platform's key of a group by name and type, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.groups;

import java.util.Objects;

/**
 * Names a group by its name and type.
 */
public final class UserGroupKey {

    private final String name;

    private final GroupType type;

    private UserGroupKey( String name, GroupType type ) {
        this.name = name;
        this.type = type;
    }

    /**
     * @param name the group name
     * @param type the group type
     * @return the key
     */
    public static UserGroupKey of( String name, GroupType type ) {
        if( name == null || type == null ) {
            throw new IllegalArgumentException( "name and type must not be null" );
        }
        return new UserGroupKey( name, type );
    }

    /**
     * @return the group name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the group type
     */
    public GroupType getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return Objects.hash( name, type );
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof UserGroupKey && Objects.equals( name, ((UserGroupKey)obj).name ) && Objects.equals( type, ((UserGroupKey)obj).type );
    }

    @Override
    public String toString() {
        return type + ":" + name;
    }
}
