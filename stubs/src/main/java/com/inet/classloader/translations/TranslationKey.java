// Stand-in for the platform's key of a translatable text, written from the program's calls; not the maker's code.
package com.inet.classloader.translations;

import java.util.Objects;

/**
 * Key of one translatable text: plugin, bundle, language and key in the bundle.
 */
public class TranslationKey {

    /** The id of the plugin. */
    public final String pluginId;

    /** The base name of the bundle. */
    public final String bundleName;

    /** The language. */
    public final String language;

    /** The key in the bundle. */
    public final String key;

    /**
     * @param pluginId the id of the plugin
     * @param bundleName the base name of the bundle
     * @param language the language
     * @param key the key in the bundle
     */
    public TranslationKey( String pluginId, String bundleName, String language, String key ) {
        this.pluginId = pluginId;
        this.bundleName = bundleName;
        this.language = language;
        this.key = key;
    }

    /**
     * @return the key of the bundle of this text
     */
    public BundleKey getBundleKey() {
        return new BundleKey( pluginId, bundleName, language );
    }

    @Override
    public boolean equals( Object obj ) {
        if( !( obj instanceof TranslationKey ) ) {
            return false;
        }
        TranslationKey other = (TranslationKey)obj;
        return Objects.equals( pluginId, other.pluginId ) && Objects.equals( bundleName, other.bundleName )
                        && Objects.equals( language, other.language ) && Objects.equals( key, other.key );
    }

    @Override
    public int hashCode() {
        return Objects.hash( pluginId, bundleName, language, key );
    }

    @Override
    public String toString() {
        return pluginId + "/" + bundleName + "/" + language + "/" + key;
    }
}
