// Stand-in for the platform's search data cache, written from the program's calls; not the maker's code.
package com.inet.search;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The source of the data that a search engine indexes: it lists all ids and gives the values of one entry,
 * and tells its listeners about changes.
 * @param <ID> the type of the entries' ids
 */
public abstract class AbstractSearchDataCache<ID> implements Iterable<ID> {

    private final List<SearchDataCacheChangeListener<ID>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Returns the values of an entry by tag key.
     * @param id the id
     * @return the values, or null if there is no such entry
     */
    @Nullable
    public abstract Map<String, Object> getCacheEntry( @Nonnull ID id );

    /**
     * Returns all ids of the entries.
     * @return the ids
     */
    @Override
    @Nonnull
    public abstract Iterator<ID> iterator();

    /**
     * Adds a listener.
     * @param listener the listener
     */
    public void addListener( SearchDataCacheChangeListener<ID> listener ) {
        listeners.add( listener );
    }

    /**
     * Removes a listener.
     * @param listener the listener
     */
    public void removeListener( SearchDataCacheChangeListener<ID> listener ) {
        listeners.remove( listener );
    }

    /**
     * Returns the current listeners.
     * @return the listeners
     */
    @SuppressWarnings( "unchecked" )
    protected SearchDataCacheChangeListener<ID>[] getListeners() {
        return listeners.toArray( (SearchDataCacheChangeListener<ID>[])Array.newInstance( SearchDataCacheChangeListener.class, 0 ) );
    }
}
