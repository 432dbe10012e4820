// Stand-in for the platform's listener on cache timeouts, written from the program's calls; not the maker's code.
package com.inet.cache;

/**
 * Hears of the entries that time out of a {@link MemoryStoreMap}.
 * @param <K> the key type
 * @param <V> the value type
 */
public interface CacheTimeoutListener<K, V> {

    /**
     * @param key the key of the entry
     * @param value the value of the entry
     */
    void timeout( K key, V value );
}
