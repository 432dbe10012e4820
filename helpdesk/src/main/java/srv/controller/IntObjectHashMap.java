package srv.controller;

import java.util.HashMap;

/**
 * A map from int keys to objects. Objects that have no id can be kept under a name instead.
 * @param <T> the type of the values
 */
public class IntObjectHashMap<T> {

    private final HashMap<Object, T> map;

    private final int                 capacity;

    /**
     * Creates an empty map.
     */
    public IntObjectHashMap() {
        this( 16 );
    }

    /**
     * @param capacity the initial capacity
     */
    public IntObjectHashMap( int capacity ) {
        this.capacity = Math.max( capacity, 16 );
        this.map = new HashMap<>( this.capacity );
    }

    /**
     * @param key the key
     * @return the value or null
     */
    public T get( int key ) {
        return map.get( Integer.valueOf( key ) );
    }

    /**
     * @param key the key
     * @param value the value
     * @return the previous value or null
     */
    public T put( int key, T value ) {
        return map.put( Integer.valueOf( key ), value );
    }

    /**
     * @param name the name
     * @return the value or null
     */
    public T get( String name ) {
        return map.get( name );
    }

    /**
     * @param name the name
     * @param value the value
     * @return the previous value or null
     */
    public T put( String name, T value ) {
        return map.put( name, value );
    }

    /**
     * @param key the key
     * @return the removed value or null
     */
    public T remove( int key ) {
        return map.remove( Integer.valueOf( key ) );
    }

    /**
     * @return all int keys, a copy
     */
    public int[] getAllKeys() {
        return map.keySet().stream().filter( k -> k instanceof Integer ).mapToInt( k -> ((Integer)k).intValue() ).toArray();
    }

    /**
     * @return the count of entries
     */
    public int size() {
        return map.size();
    }

    /**
     * @return the capacity, at least the count of entries, for sizing a new map for the same data
     */
    public int capacity() {
        return Math.max( capacity, map.size() );
    }
}
