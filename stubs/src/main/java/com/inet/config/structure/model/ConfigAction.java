// Stand-in for the platform's configuration UI model (an action button), written from the program's calls; not the maker's code.
package com.inet.config.structure.model;

/**
 * A button of the configuration.
 */
public class ConfigAction {

    private final String key;

    private final String displayName;

    /**
     * @param displayName the display name
     */
    public ConfigAction( String displayName ) {
        this( null, displayName );
    }

    /**
     * @param key the key of the action
     * @param displayName the display name
     */
    public ConfigAction( String key, String displayName ) {
        this.key = key;
        this.displayName = displayName;
    }

    /** @return the key of the action */
    public String getKey() {
        return key;
    }

    /** @return the display name */
    public String getDisplayName() {
        return displayName;
    }
}
