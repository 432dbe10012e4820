package srv.automatic;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map from strings to int values, e.g. counters of names; a missing key reads as -1. It has one cursor to walk
 * over the entries: {@link #moveToStart()}, then {@link #hasMore()} before each {@link #getCurrentKey()} and
 * {@link #getCurrentValue()}.
 */
public class StringIntHashMap {

    private final LinkedHashMap<String, Integer>    map = new LinkedHashMap<>();

    private Iterator<Map.Entry<String, Integer>>    cursor;

    private Map.Entry<String, Integer>              current;

    /**
     * @param key the key
     * @return the value, or -1 if the key is missing
     */
    public int get( String key ) {
        Integer value = map.get( key );
        return value == null ? -1 : value.intValue();
    }

    /**
     * @param key the key
     * @param value the value
     */
    public void put( String key, int value ) {
        map.put( key, Integer.valueOf( value ) );
    }

    /**
     * Counts the key once more; a new key starts at 1.
     * @param key the key
     */
    public void putCounter( String key ) {
        map.merge( key, Integer.valueOf( 1 ), Integer::sum );
    }

    /**
     * @return the count of keys
     */
    public int size() {
        return map.size();
    }

    /**
     * Starts the walk over the entries.
     */
    public void moveToStart() {
        cursor = map.entrySet().iterator();
        current = null;
    }

    /**
     * Moves to the next entry.
     * @return false if there is none
     */
    public boolean hasMore() {
        if( cursor == null ) {
            moveToStart();
        }
        current = cursor.hasNext() ? cursor.next() : null;
        return current != null;
    }

    /**
     * @return the key of the current entry
     */
    public String getCurrentKey() {
        return current.getKey();
    }

    /**
     * @return the value of the current entry
     */
    public int getCurrentValue() {
        return current.getValue().intValue();
    }
}
