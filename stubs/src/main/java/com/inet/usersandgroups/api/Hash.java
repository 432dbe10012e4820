// Stand-in for the platform's user-or-group reference, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api;

import java.util.Objects;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

/**
 * Refers to a user or a group by its type and ID.
 */
public class Hash {

    private Type type;

    private GUID id;

    /**
     * For deserialization.
     */
    public Hash() {
    }

    /**
     * @param type user or group
     * @param id the ID of the user or group
     */
    public Hash( Type type, GUID id ) {
        this.type = type;
        this.id = id;
    }

    /**
     * @param userID the ID of a user
     * @return the reference to the user
     */
    public static Hash forUser( GUID userID ) {
        return new Hash( Type.user, userID );
    }

    /**
     * @param groupID the ID of a group
     * @return the reference to the group
     */
    public static Hash forGroup( GUID groupID ) {
        return new Hash( Type.group, groupID );
    }

    /**
     * @return user or group
     */
    public Type getType() {
        return type;
    }

    /**
     * @return the ID
     */
    public GUID getId() {
        return id;
    }

    @Override
    public int hashCode() {
        return Objects.hash( type, id );
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof Hash && ((Hash)obj).type == type && Objects.equals( ((Hash)obj).id, id );
    }

    @Override
    public String toString() {
        return type + ":" + id;
    }
}
