package com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout;

import java.util.Objects;

import com.inet.id.GUID;

/**
 * Key of the layout caches: the id of the user whose layout is cached.
 */
public final class CacheKey {

    /** The id of the user. */
    public final GUID id;

    private CacheKey( GUID id ) {
        this.id = id;
    }

    /**
     * Returns the key for a user.
     * @param id the id of the user
     * @return the key
     */
    public static CacheKey of( GUID id ) {
        return new CacheKey( id );
    }

    /**
     * @return the id of the user
     */
    public GUID getId() {
        return id;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode( id );
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof CacheKey && Objects.equals( id, ((CacheKey)obj).id );
    }
}
