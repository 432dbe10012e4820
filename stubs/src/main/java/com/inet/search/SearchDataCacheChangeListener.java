// Stand-in for the platform's search data cache change listener, written from the program's calls; not the maker's code.
package com.inet.search;

import java.util.Map;

/**
 * Told by a data cache when entries change, so that an index stays current.
 * @param <ID> the type of the entries' ids
 */
public interface SearchDataCacheChangeListener<ID> {

    /**
     * An entry was added.
     * @param id the id
     * @param data the values by tag key
     */
    void entryAdded( ID id, Map<String, Object> data );

    /**
     * An entry was removed.
     * @param id the id
     * @param data the old values by tag key
     */
    void entryRemoved( ID id, Map<String, Object> data );

    /**
     * An entry changed.
     * @param id the id
     * @param oldData the old values by tag key
     * @param newData the new values by tag key
     */
    void entryChanged( ID id, Map<String, Object> oldData, Map<String, Object> newData );
}
