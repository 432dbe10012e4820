// Stand-in for the platform's kind of group membership, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.groups;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * A kind of membership that a group type offers, e.g. read or write. Known by its key.
 */
public class MembershipType {

    private final String key;

    private final Supplier<String> displayName;

    /**
     * @param key the key
     * @param displayName supplies the name to show
     */
    public MembershipType( String key, Supplier<String> displayName ) {
        if( key == null || key.isEmpty() ) {
            throw new IllegalArgumentException( "key must not be empty" );
        }
        this.key = key;
        this.displayName = displayName;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the name to show
     */
    public String getDisplayName() {
        return displayName == null ? key : displayName.get();
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof MembershipType && Objects.equals( key, ((MembershipType)obj).key );
    }

    @Override
    public String toString() {
        return key;
    }
}
