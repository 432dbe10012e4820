// Stand-in for the platform's memory cache map, written from the program's calls; not the maker's code.
package com.inet.cache;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A map whose entries time out. An entry times out when it has not been written, or also not been read if the
 * timeout is reset on access, for the timeout's count of seconds. The listeners hear of each entry that times out.
 * @param <K> the key type
 * @param <V> the value type
 */
public class MemoryStoreMap<K, V> extends AbstractMap<K, V> {

    private static final Timer                     CLEANER   = new Timer( "MemoryStoreMap cleaner", true );

    private final LinkedHashMap<K, Entry<V>>       map       = new LinkedHashMap<>();

    private final List<CacheTimeoutListener<K, V>> listeners = new CopyOnWriteArrayList<>();

    private volatile long                          timeoutMillis;

    private volatile boolean                       resetOnAccess;

    private TimerTask                              cleanTask;

    private static class Entry<V> {

        private final V value;

        private long    lastUse;

        Entry( V value ) {
            this.value = value;
            this.lastUse = System.currentTimeMillis();
        }
    }

    /**
     * Creates a map with a timeout of ten minutes that is reset on access.
     */
    public MemoryStoreMap() {
        this( 600, true );
    }

    /**
     * @param timeout the timeout in seconds
     * @param resetOnAccess whether reading an entry starts its timeout again
     */
    public MemoryStoreMap( int timeout, boolean resetOnAccess ) {
        setTimeout( timeout, resetOnAccess );
    }

    /**
     * @param timeout the timeout in seconds
     * @param resetOnAccess whether reading an entry starts its timeout again
     */
    public synchronized void setTimeout( int timeout, boolean resetOnAccess ) {
        this.timeoutMillis = timeout * 1000L;
        this.resetOnAccess = resetOnAccess;
        if( cleanTask != null ) {
            cleanTask.cancel();
        }
        long period = Math.max( 1000L, Math.min( timeoutMillis / 2, 60_000L ) );
        cleanTask = new TimerTask() {
            @Override
            public void run() {
                removeTimedOut();
            }
        };
        CLEANER.schedule( cleanTask, period, period );
    }

    /**
     * @param listener hears of the entries that time out
     */
    public void addTimeoutListener( CacheTimeoutListener<K, V> listener ) {
        listeners.add( listener );
    }

    /**
     * Removes the entries that timed out and tells the listeners.
     */
    void removeTimedOut() {
        List<Map.Entry<K, V>> removed = new ArrayList<>();
        long now = System.currentTimeMillis();
        synchronized( this ) {
            for( Iterator<Map.Entry<K, Entry<V>>> it = map.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<K, Entry<V>> e = it.next();
                if( now - e.getValue().lastUse >= timeoutMillis ) {
                    it.remove();
                    removed.add( new SimpleEntry<>( e.getKey(), e.getValue().value ) );
                }
            }
        }
        for( Map.Entry<K, V> e : removed ) {
            for( CacheTimeoutListener<K, V> listener : listeners ) {
                listener.timeout( e.getKey(), e.getValue() );
            }
        }
    }

    @Override
    public synchronized V get( Object key ) {
        Entry<V> entry = map.get( key );
        if( entry == null ) {
            return null;
        }
        if( resetOnAccess ) {
            entry.lastUse = System.currentTimeMillis();
        }
        return entry.value;
    }

    @Override
    public synchronized boolean containsKey( Object key ) {
        return map.containsKey( key );
    }

    @Override
    public synchronized V put( K key, V value ) {
        Entry<V> old = map.put( key, new Entry<>( value ) );
        return old == null ? null : old.value;
    }

    @Override
    public synchronized V remove( Object key ) {
        Entry<V> old = map.remove( key );
        return old == null ? null : old.value;
    }

    @Override
    public synchronized void clear() {
        map.clear();
    }

    @Override
    public synchronized int size() {
        return map.size();
    }

    /**
     * @return a copy of the entries; a removal through it (or through the key set or values) removes the entry from
     *         this map too
     */
    @Override
    public synchronized Set<Map.Entry<K, V>> entrySet() {
        Set<Map.Entry<K, V>> set = new LinkedHashSet<>();
        for( Map.Entry<K, Entry<V>> e : map.entrySet() ) {
            set.add( new SimpleEntry<>( e.getKey(), e.getValue().value ) );
        }
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                Iterator<Map.Entry<K, V>> it = set.iterator();
                return new Iterator<Map.Entry<K, V>>() {
                    private Map.Entry<K, V> last;

                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Map.Entry<K, V> next() {
                        return last = it.next();
                    }

                    @Override
                    public void remove() {
                        it.remove();
                        MemoryStoreMap.this.remove( last.getKey() );
                    }
                };
            }

            @Override
            public int size() {
                return set.size();
            }
        };
    }
}
