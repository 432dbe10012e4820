// Stand-in for the platform's configuration UI model (a key with display name), written from the program's calls; not the maker's code.
package com.inet.config.structure.model;

import java.util.Objects;

/**
 * A key with its display name, e.g. an entry of a select box.
 */
public class LocalizedKey {

    private String key;

    private String displayName;

    /** For the JSON reader. */
    private LocalizedKey() {
    }

    /**
     * @param key the key
     * @param displayName the display name
     */
    public LocalizedKey( String key, String displayName ) {
        this.key = key;
        this.displayName = displayName;
    }

    /** @return the key */
    public String getKey() {
        return key;
    }

    /** @return the display name */
    public String getDisplayName() {
        return displayName;
    }

    /** @return the display name */
    public String getLabel() {
        return displayName;
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj == null || obj.getClass() != getClass() ) {
            return false;
        }
        LocalizedKey other = (LocalizedKey)obj;
        return Objects.equals( key, other.key ) && Objects.equals( displayName, other.displayName );
    }

    @Override
    public int hashCode() {
        return Objects.hash( key, displayName );
    }

    @Override
    public String toString() {
        return key + '=' + displayName;
    }
}
