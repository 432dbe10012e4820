// Stand-in for the platform's key of a translation bundle, written from the program's calls; not the maker's code.
package com.inet.classloader.translations;

import java.util.Objects;

/**
 * Key of a translation bundle in one language.
 */
public class BundleKey {

    private final String pluginId;

    private final String bundleName;

    private final String language;

    /**
     * @param pluginId the id of the plugin
     * @param bundleName the base name of the bundle
     * @param language the language
     */
    public BundleKey( String pluginId, String bundleName, String language ) {
        this.pluginId = pluginId;
        this.bundleName = bundleName;
        this.language = language;
    }

    @Override
    public boolean equals( Object obj ) {
        if( !( obj instanceof BundleKey ) ) {
            return false;
        }
        BundleKey other = (BundleKey)obj;
        return Objects.equals( pluginId, other.pluginId ) && Objects.equals( bundleName, other.bundleName ) && Objects.equals( language, other.language );
    }

    @Override
    public int hashCode() {
        return Objects.hash( pluginId, bundleName, language );
    }
}
