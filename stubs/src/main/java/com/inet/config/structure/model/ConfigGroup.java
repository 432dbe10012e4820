// Stand-in for the platform's configuration UI model (a group of categories), written from the program's calls; not the maker's code.
package com.inet.config.structure.model;

/**
 * The top level of the configuration structure: a group of categories.
 */
public class ConfigGroup extends LocalizedKey implements Comparable<ConfigGroup> {

    private final int    sortId;

    /**
     * @param sortId the position
     * @param key the key
     * @param displayName the display name
     */
    public ConfigGroup( int sortId, String key, String displayName ) {
        super( key, displayName );
        this.sortId = sortId;
    }

    @Override
    public int compareTo( ConfigGroup o ) {
        return sortId != o.sortId ? Integer.compare( sortId, o.sortId ) : getKey().compareTo( o.getKey() );
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof ConfigGroup && getKey().equals( ((ConfigGroup)obj).getKey() );
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }
}
