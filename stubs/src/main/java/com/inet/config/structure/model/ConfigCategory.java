// Stand-in for the platform's configuration UI model (a category), written from the program's calls; not the maker's code.
package com.inet.config.structure.model;

/**
 * A category of the configuration: a page of property groups.
 */
public class ConfigCategory extends LocalizedKey {

    private final int    sortId;

    private final String helpKey;

    /**
     * @param sortId the position
     * @param key the key
     * @param displayName the display name
     * @param helpKey the key of the help page
     */
    public ConfigCategory( int sortId, String key, String displayName, String helpKey ) {
        super( key, displayName );
        this.sortId = sortId;
        this.helpKey = helpKey;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof ConfigCategory && getKey().equals( ((ConfigCategory)obj).getKey() );
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }
}
