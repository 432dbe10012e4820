// Stand-in for the platform's group type name, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.groups;

import java.util.Objects;

/**
 * The type of a group, known by its name.
 */
public final class GroupType {

    private final String name;

    private GroupType( String name ) {
        if( name == null || name.isEmpty() ) {
            throw new IllegalArgumentException( "name must not be empty" );
        }
        this.name = name;
    }

    /**
     * @param name the name
     * @return the group type with this name
     */
    public static GroupType of( String name ) {
        return new GroupType( name );
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof GroupType && Objects.equals( name, ((GroupType)obj).name );
    }

    @Override
    public String toString() {
        return name;
    }
}
