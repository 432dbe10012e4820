package com.inet.jj.srv;

import java.util.Enumeration;

// It is the same as {@link java.util.Hashtable}, but restricted to int keys.

class JJHashtable
{
    /**
     * Each entry keeps its int key in hash. The bucket is (key & 0x7FFFFFFF) % table.length, so
     * negative keys still land in range.
     */
    private transient HashtableEntry table[];
    private transient int count;
    private int threshold;
    private float loadFactor;

    /**
     * Creates a new hashtable with a default capacity and load factor.
     */
    JJHashtable()
    {
        this( 101, 0.75f );
    }

    /**
     * Creates a new hashtable with the specified
     * initial capacity and the default load factor.
     * @param   initialCapacity   the initial capacity of the hashtable.
     */
    JJHashtable( int initialCapacity )
    {
        this( initialCapacity, 0.75f );
    }

    /**
     * Creates a new hashtable with the specified
     * initial capacity and the specified load factor.
     * @param      initialCapacity   the initial capacity of the hashtable.
     * @param      loadFactor        a number between 0.0 and 1.0.
     */
    JJHashtable( int initialCapacity, float loadFactor )
    {
        // Capacity must be positive because it is used as the modulo divisor.
        if( (initialCapacity <= 0) || (loadFactor <= 0.0))
            throw new IllegalArgumentException();
        this.loadFactor = loadFactor;
        table = new HashtableEntry[initialCapacity];
        // For example, 101 * 0.75 allows 75 entries before the first rehash.
        threshold = (int)(initialCapacity * loadFactor);
    }

    /**
     * Clears this hashtable so that it contains no keys.
     */
    synchronized void clear()
    {
        HashtableEntry tab[] = table;
        for( int index = tab.length;  --index >= 0;  )
            tab[index] = null;
        count = 0;
    }

    /**
     * Tests if some key maps into the specified value in this hashtable.
     * This operation is more expensive than the <code>containsKey</code>
     * method.
     * @exception  NullPointerException  if the value is <code>null</code>.
     */
    synchronized boolean contains( Object value )
    {
        // Values are never null, since both put methods fail on a null value, so a null search
        // counts as misuse.
        if( value == null ) throw new NullPointerException();
        HashtableEntry tab[] = table;
        for( int i = tab.length; i-- > 0; ) {
            for( HashtableEntry e = tab[i]; e != null; e = e.next ) {
                if( e.value.equals( value ) ) return true;
            }
        }
        return false;
    }

    /**
     * Tests if the specified object is a key in this hashtable.
     */
    synchronized boolean containsKey( int key )
    {
        HashtableEntry tab[] = table;
        int index = (key & 0x7FFFFFFF) % tab.length;
        for( HashtableEntry e = tab[index]; e != null; e = e.next ) {
            if( e.hash == key ) return true;
        }
        return false;
    }

    /**
     * Returns an enumeration of the values in this hashtable.
     * @see     java.util.Enumeration
     */
    synchronized Enumeration elements()
    {
        return new HashtableEnumerator( table, false );
    }

    /**
     * Returns the value to which the specified key is mapped in this hashtable.
     */
    synchronized Object get( int key )
    {
        HashtableEntry tab[] = table;
        int index = (key & 0x7FFFFFFF) % tab.length;
        for( HashtableEntry e = tab[index]; e != null; e = e.next ) {
            if( e.hash == key ) return e.value;
        }
        return null;
    }

    /**
     * Tests if this hashtable maps no keys to values.
     */
    boolean isEmpty()
    {
        return count == 0;
    }

    /**
     * Returns an enumeration of the keys in this hashtable.
     */
    synchronized Enumeration keys()
    {
        return new HashtableEnumerator( table, true );
    }

    /**
     * Maps the specified <code>key</code> to the specified
     * <code>value</code> in this hashtable. The value can be retrieved by calling the
     * <code>get</code> method with a key that is equal to the original key.
     *
     */
    synchronized Object put( int key, Object value )
    {
        if( value == null ) throw new NullPointerException();

        // Makes sure the key is not already in the hashtable.
        HashtableEntry tab[] = table;
        int index = (key & 0x7FFFFFFF) % tab.length;

        for( HashtableEntry e = tab[index] ; e != null ; e = e.next ) {
            if( e.hash == key ) {
                Object old = e.value;
                e.value = value;
                return old;
            }
        }
        // The threshold is checked only for a new key, so replacing a value never grows the table.
        // Rehash changes bucket indexes, so the put restarts on the new table.
        if( count >= threshold ) {
            // Rehash the table if the threshold is exceeded
            rehash();
            return put( key, value );
        } else {
            HashtableEntry e = new HashtableEntry();
            e.hash = key;
            e.value = value;
            e.next = tab[index];
            tab[index] = e;
            count++;
            return null;
        }
    }

    /**
     * Puts a new entry in the hashtable wit an computed key.
     * @param value the value
     */
    synchronized int put( Object value )
    {
        HashtableEntry tab[], e = null;

        if( count >= threshold ) {
            // Rehash the table if the threshold is exceeded
            rehash();
        }

        // The key is the value's hashCode; a hash of 0 is replaced by the current table length.
        int key = value.hashCode();
        tab = table;
        if( key == 0) {
            key = tab.length;
        }
        e = new HashtableEntry();
        e.value = value;
        count++;// increase count by one
        int index = (key & 0x7FFFFFFF) % tab.length;
        HashtableEntry old = tab[index];
        if( old == null) { // The Object is not in the Array
            tab[index] = e;
            e.hash = key;
            return key;
        } else { // There are already some Element at that index
            // This walks the chain. If no entry holds this key, the new entry is appended and the
            // hash is returned as its key. A key already in use falls through to the fallback
            // below.
            while( old.hash != key) // Chech if the current Entry is the one
                if( old.next != null) { // There is a next entry
                    old = old.next;
                } else { //there isno next entry, make this a new one
                    old.next = e;
                    e.hash = key;// write in the key;
                    return key; // and finish
                }
        }
        // The key is already used: take the highest free slot and use its index as key.
        index = tab.length;
        while( true) {
            // This is thrown only when no bucket slot is empty.
            if( --index < 0)
                throw new RuntimeException( "Hashtable - Internal Error on put:"+key+" "+value);
            if( tab[index] == null) {
                tab[index] = e;
                e.hash = index;
                return index;
            }
        }
    }

    /**
     * Rehashes the content of the table into a bigger table.
     * This method is called automatically when the hashtable's
     * size exceeds the threshold.
     */
    private void rehash()
    {
        int oldCapacity = table.length;
        HashtableEntry oldMap[] = table;
        // For example, 101 grows to 203 with a new threshold of 152.
        int newCapacity = oldCapacity * 2 + 1;
        HashtableEntry newMap[] = new HashtableEntry[newCapacity];
        threshold = (int)(newCapacity * loadFactor);
        table = newMap;
        for( int i = oldCapacity ; i-- > 0 ;  ) {
            for( HashtableEntry old = oldMap[i]; old != null; ) {
                HashtableEntry e = old;
                old = old.next;
                // Each entry is re-bucketed by its stored key. Chain order ends up reversed, which
                // lookups do not depend on.
                int index = (e.hash & 0x7FFFFFFF) % newCapacity;
                e.next = newMap[index];
                newMap[index] = e;
            }
        }
    }

    /**
     * Removes the key (and its corresponding value) from this
     * hashtable. This method does nothing if the key is not in the hashtable.
     */
    synchronized Object remove( int key )
    {
        HashtableEntry tab[] = table;
        int index = (key & 0x7FFFFFFF) % tab.length;
        HashtableEntry e = tab[index];
        // prev tracks the predecessor so the entry can be unlinked from the middle of a chain or
        // from the bucket head.
        for( HashtableEntry prev = null ; e != null ; prev = e, e = e.next ) {
            if( e.hash == key ) {
                if( prev != null ) {
                    prev.next = e.next;
                } else {
                    tab[index] = e.next;
                }
                count--;
                return e.value;
            }
        }
        return null;
    }

    /**
     * Returns the number of keys in this hashtable.
     */
    int size()
    {
        return count;
    }
}
