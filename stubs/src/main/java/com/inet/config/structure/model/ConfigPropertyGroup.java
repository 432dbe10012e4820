// Stand-in for the platform's configuration UI model (a group of properties), written from the program's calls; not the maker's code.
package com.inet.config.structure.model;

/**
 * A group of properties within a category.
 */
public class ConfigPropertyGroup extends LocalizedKey {

    private final int    sortId;

    private ConfigAction action;

    /**
     * @param sortId the position
     * @param key the key
     */
    public ConfigPropertyGroup( int sortId, String key ) {
        this( sortId, key, null );
    }

    /**
     * @param sortId the position
     * @param key the key
     * @param displayName the display name
     */
    public ConfigPropertyGroup( int sortId, String key, String displayName ) {
        super( key, displayName );
        this.sortId = sortId;
    }

    /**
     * @param sortId the position
     * @param key the key
     * @param displayName the display name
     * @param action the action of the group
     */
    public ConfigPropertyGroup( int sortId, String key, String displayName, ConfigAction action ) {
        this( sortId, key, displayName );
        this.action = action;
    }

    /** @return the action of the group, can be null */
    public ConfigAction getAction() {
        return action;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof ConfigPropertyGroup && getKey().equals( ((ConfigPropertyGroup)obj).getKey() );
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }
}
