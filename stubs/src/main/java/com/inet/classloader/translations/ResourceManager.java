// Stand-in for the platform's manager of user defined translations, written from the program's calls; not the maker's code.
package com.inet.classloader.translations;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps the labels that users have translated, by bundle, for the life of the server.
 */
public class ResourceManager {

    private static final ResourceManager INSTANCE = new ResourceManager();

    private final Map<BundleKey, Properties> labels = new HashMap<>();

    /**
     * @return the instance
     */
    public static ResourceManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param bundle a bundle
     * @return a copy of the user's labels of the bundle
     */
    public synchronized Properties getUserLabels( BundleKey bundle ) {
        Properties result = new Properties();
        Properties stored = labels.get( bundle );
        if( stored != null ) {
            result.putAll( stored );
        }
        return result;
    }

    /**
     * Writes labels; a null text removes the user's label so the default shows again.
     * @param texts the texts by key
     */
    public synchronized void writeLabels( Map<TranslationKey, String> texts ) {
        for( Map.Entry<TranslationKey, String> entry : texts.entrySet() ) {
            TranslationKey key = entry.getKey();
            Properties props = labels.computeIfAbsent( key.getBundleKey(), k -> new Properties() );
            if( entry.getValue() == null ) {
                props.remove( key.key );
            } else {
                props.setProperty( key.key, entry.getValue() );
            }
        }
    }
}
