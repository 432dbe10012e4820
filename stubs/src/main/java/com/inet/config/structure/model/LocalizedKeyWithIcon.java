// Stand-in for the platform's configuration UI model (a key with display name and icon), written from the program's calls; not the maker's code.
package com.inet.config.structure.model;

/**
 * A {@link LocalizedKey} with an icon.
 */
public class LocalizedKeyWithIcon extends LocalizedKey {

    private String icon;

    /**
     * @param key the key
     * @param displayName the display name
     * @param icon the path or URL of the icon
     */
    public LocalizedKeyWithIcon( String key, String displayName, String icon ) {
        super( key, displayName );
        this.icon = icon;
    }

    /** @return the path or URL of the icon */
    public String getIconPath() {
        return icon;
    }
}
