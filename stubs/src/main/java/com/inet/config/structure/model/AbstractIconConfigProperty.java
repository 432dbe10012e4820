// Stand-in for the platform's configuration UI model (an icon upload), written from the program's calls; not the maker's code.
package com.inet.config.structure.model;

/**
 * A property for uploading an icon in several sizes; the icons are loaded through a named method.
 */
public abstract class AbstractIconConfigProperty extends ConfigProperty {

    private final String loaderMethodName;

    private final int[]  iconSizes;

    /**
     * @param sortId the position
     * @param key the key
     * @param displayName the label
     * @param loaderMethodName the name of the method that loads an icon
     * @param iconSizes the sizes in pixels
     */
    protected AbstractIconConfigProperty( int sortId, String key, String displayName, String loaderMethodName, int[] iconSizes ) {
        super( sortId, key, "Icon", displayName, (Object)null, null, null );
        this.loaderMethodName = loaderMethodName;
        this.iconSizes = iconSizes;
    }

    /**
     * @return the value of the property in an entry's row before the user uploads anything: empty, i.e. no new icons
     */
    public static String getEntryValue() {
        return "";
    }
}
