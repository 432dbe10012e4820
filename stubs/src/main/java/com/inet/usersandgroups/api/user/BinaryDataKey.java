// Stand-in for the platform's key of binary account data, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.user;

import java.util.Objects;

/**
 * The key of binary data (e.g. an avatar) stored with an account or a group.
 */
public class BinaryDataKey {

    private final String key;

    /**
     * @param key the key
     */
    public BinaryDataKey( String key ) {
        if( key == null || key.isEmpty() ) {
            throw new IllegalArgumentException( "key must not be empty" );
        }
        this.key = key;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof BinaryDataKey && Objects.equals( key, ((BinaryDataKey)obj).key );
    }

    @Override
    public String toString() {
        return key;
    }
}
