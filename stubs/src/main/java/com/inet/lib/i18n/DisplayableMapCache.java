// Stand-in for the platform's maps of display names, written from the program's calls; not the maker's code.
package com.inet.lib.i18n;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the maps from keys to display names that the value lists show.
 */
public class DisplayableMapCache {

    /**
     * @param <K> the key type
     * @param keys the keys
     * @param owner the owner of the map
     * @param order 0 to keep the order of the keys, else sorted by display name
     * @return the display names by key
     */
    public static <K> Map<K, String> getMap( Collection<? extends DisplayableKey<K>> keys, Object owner, int order ) {
        Map<K, String> map = new LinkedHashMap<>();
        keys.stream().sorted( ( a, b ) -> order == 0 ? 0 : String.valueOf( a.getDisplayName() ).compareToIgnoreCase( String.valueOf( b.getDisplayName() ) ) )
            .forEach( key -> map.put( key.getKey(), key.getDisplayName() ) );
        return map;
    }

    /**
     * @param <K> the key type
     * @param keys the keys
     * @param owner the owner of the map
     * @param order 0 to keep the order of the keys, else sorted by display name
     * @return the display names by key
     */
    public static <K> Map<K, String> getMap( DisplayableKey<K>[] keys, Object owner, int order ) {
        return getMap( Arrays.asList( keys ), owner, order );
    }
}
