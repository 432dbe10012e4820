package com.inet.helpdesk.shared.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Helper class that provides a simple map implementation for int primitives.<br>
 * The public methods are synchronized.
 *
 * @param <V> der ValueTyp dieser Map
 */
public class TypespecificIntMap<V>
{
    private final static int MINIMUM_SIZE = 11; // if smaller size is given, this is used
    private transient Entry<V>[] table;
    /**
     * The number of stored entries. put and remove keep it in step with the chains, and getAllKeys
     * recounts it when it finds a different number.
     */
    private transient int count; // anzahl belegter objekte
    private int threshold;
    private float loadFactor;

    /**
     * Constructs a new, empty hashtable with the specified initial
     * capacity and load factor.
     *
     * @param initialCapacity the initial capacity of the hashtable.
     * @param loadFactor the load factor of the hashtable.
     */
    public TypespecificIntMap( int initialCapacity, float loadFactor )
    {
        this.loadFactor = loadFactor;

        if( initialCapacity < MINIMUM_SIZE ) {
            initialCapacity = MINIMUM_SIZE;
        }
        table = new Entry[initialCapacity];
        // With the default load factor 1.95 and 11 buckets the threshold is (int) 21.45 = 21, so
        // chains hold about two entries on average before the table grows.
        threshold = (int)( initialCapacity * loadFactor );
        count = 0;
    }

    /**
     * Constructs a new, empty hashtable with the specified initial
     * capacity and default load factor (1.95).
     *
     * @param size the initial capacity of the hashtable.
     */
    public TypespecificIntMap( int size )
    {
        this( size, 1.95f );
    }

    /**
     * Constructs a new, empty hashtable with the minimum capacity and
     * the default load factor.
     */
    public TypespecificIntMap()
    {
        this( MINIMUM_SIZE );
    }

    /**
     * Returns the size of the internal array.
     *
     * @return int Arraygroesse
     * @see java.util.Map
     */
    public synchronized int arraySize()
    {
        return table.length;
    }

    /**
     * Returns the number of objects in this hashtable.
     *
     * @return int
     * @see java.util.Map
     */
    public synchronized int size()
    {
        return count;
    }

    /**
     * Clears all objects in the map
     *
     * @see java.util.Map
     */
    public synchronized void clear()
    {
        for( int i = 0; i < table.length; i++ )
            table[i] = null;
        count = 0;
    }

    /**
     * Entfernt das Element mit dem gegebenen Key.<br>
     *
     * @param key
     *                   Element mit diesem Key wird gesucht
     * @return Object, falls Element mit diesem Key in der Hashtabelle ist, sonst null
     * @see java.util.Map
     */
    public synchronized V remove( int key )
    {
        Entry<V>[] tab = table;
        int index = indexFor( key, tab.length );
        Entry<V> e = tab[index];
        // prev equals e only on the first pass, which tells the code whether the head of the chain
        // is being removed.
        for( Entry<V> prev = e; e != null; prev = e, e = e.next ) {
            Entry<V> next = e.next; // Hole naechstes Element
            if( key == e.key ) { // Vergleiche Zahlen als Ints
                count--;
                V oldValue = e.value;
                if( prev == e ) {
                    tab[index] = next; // Entferne erstes Element aus Liste
                } else {
                    prev.next = next; // Entferne Element aus Liste
                }
                return oldValue;
            }

        }
        return null;
    }

    /**
     * Gibt Element mit entsprechendem Key zurueck<br>
     *
     * @param key
     *                   Element mit diesem Key wird gesucht
     * @return Object, falls Element mit diesem Key in der Hashtabelle ist, sonst null
     * @see java.util.Map
     */
    public synchronized V get( int key )
    {
        Entry<V>[] tab = table;
        int index = indexFor( key, tab.length );
        Entry<V> e = tab[index];
        for( ; e != null; e = e.next ) {
            if( key == e.key ) { // Vergleiche Zahlen als Ints
                return e.value;
            }
        }
        return null;
    }

    /**
     * Returns the index of the bucket for the given key by masking it with
     * "length - 1".
     *
     * @param  hash The key for which to generate an index
     * @param  length The length of the hash table
     * @return the index, which will be an int greater than or equal to 0
     * and less than the specified length
     */
    private static int indexFor( int hash, int length )
    {
        // length - 1 is not negative, so the mask clears the sign bit and negative keys also get
        // an index between 0 and length - 1.
        hash = hash & ( length - 1 );
        return hash;
    }

    /**
     * Registriert ein neues Objekt in der Liste.<br>
     * null-Werte werden ignoriert.
     *
     * @param key
     *                   Schluessel des neuen Elements
     * @param value
     *                   Neues Element
     */
    public synchronized void put( int key, V value )
    {
        // Null values are never stored, so a null from get or remove always means the key is
        // absent.
        if( value == null ) {
            return;
        }

        Entry<V> e;
        Entry<V>[] tab = table;
        int index = indexFor( key, tab.length );
        e = tab[index];
        for( ; e != null; e = e.next ) {
            if( key == e.key ) { // Vergleiche Zahlen als Ints
                e.value = value;
                return;
            }
        }
        // An existing key was updated in the loop above, so each key occurs only once. New entries
        // go to the head of their chain.
        tab[index] = new Entry<>( key, value, tab[index] );
        // count is compared before it is incremented. With threshold 21 the table doubles when the
        // 22nd entry is added.
        if( count++ >= threshold ) {
            rehash();
        }
    }

    /**
     * Verdoppelt Groesse der Hashtabelle.<br>
     */
    private void rehash()
    {
        int oldCapacity = table.length;
        Entry<V>[] oldMap = table;

        // Example: 11 buckets become 22, and the threshold becomes (int) (22 * 1.95) = 42.
        int newCapacity = oldCapacity * 2;
        @SuppressWarnings("unchecked")
        Entry<V>[] newMap = new Entry[newCapacity];

        threshold = (int)( newCapacity * loadFactor );
        table = newMap;
        // Entries are relinked rather than copied. Each one is pushed to the head of its new
        // bucket, so the order within a chain can change.
        for( int i = oldCapacity; i-- > 0; ) {
            for( Entry<V> old = oldMap[i]; old != null; ) {
                Entry<V> e = old;
                old = old.next;
                int index = indexFor( e.key, newCapacity );
                e.next = newMap[index];
                newMap[index] = e;
            }
        }
    }

    /**
     * Liefert ein unsortiertes Array aller Schlüssel in der Liste.<br>
     *
     * @return int[] alle Schluessel
     */
    public synchronized int[] getAllKeys()
    {
        int[] sortedKeys = new int[count]; // Array erzeugen, das alle Schluessel aufnehmen soll
        if( count > 0 ) {
            int counter = 0;
            for( Entry<V> element : table ) {
                // The counter bound keeps the writes inside the array when the chains hold more
                // entries than count says.
                for( Entry<V> e = element; e != null && counter < sortedKeys.length; e = e.next ) {
                    sortedKeys[counter++] = e.key;
                }
            }
            if( counter != sortedKeys.length ) { // count stimmt nicht mit der Anzahl der Eintraege ueberein --> count wird auf den richtigen Wert gesetzt
                int testCounter = 0;
                for( Entry<V> element : table ) {
                    for( Entry<V> e = element; e != null; e = e.next ) {
                        testCounter++;
                    }
                }

                if( testCounter != count ) {
                    count = testCounter;
                }
                // count now matches the chains, so the second call sizes the array correctly.
                return getAllKeys(); // dann gleich nochmal machen
            }
        }
        return sortedKeys;
    }

    /**
     * Liefert ein sortiertes Array aller Schlüssel in der Liste.<br>
     *
     * @return int[] alle Schluessel aufsteigend sortiert
     */
    public int[] getSortetKeys()
    {
        int[] sortedKeys = getAllKeys();
        Arrays.sort( sortedKeys );
        return sortedKeys;
    }

    /**
     * Liefert alle Values in dieser Liste.<br>
     *
     * @return ArrayList mit allen values in der Liste
     */
    public synchronized ArrayList<V> getValueList()
    {
        // Values come in bucket order, not in key or insertion order.
        ArrayList<V> out = new ArrayList<>();
        if( count > 0 ) {
            for( Entry<V> element : table ) {
                for( Entry<V> e = element; e != null; e = e.next ) {
                    out.add( e.value );
                }
            }
        }
        return out;
    }

    /**
     * Einzelnes Element dieser Liste
     */
    private static class Entry<V>
    {
        private final int key;
        private V value;
        private Entry<V> next; // Referenz zum naechsten Objekt

        /*
         * Erzeugt ein neues Objekt, das in der Liste ist
         */
        private Entry( int key, V value, Entry<V> next )
        {
            this.key = key;
            this.value = value;
            this.next = next;
        }
    }

}
