package com.inet.jj.srv;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the keys (as Integer) or the values of a {@link JJHashtable}.
 */
class HashtableEnumerator implements Enumeration<Object> {

    private final HashtableEntry[] table;

    private final boolean          keys;

    private int                    index;

    private HashtableEntry         entry;

    /**
     * @param table the buckets
     * @param keys true for the keys, false for the values
     */
    HashtableEnumerator( HashtableEntry[] table, boolean keys ) {
        this.table = table;
        this.keys = keys;
        this.index = table.length;
    }

    @Override
    public boolean hasMoreElements() {
        while( entry == null && index > 0 ) {
            entry = table[--index];
        }
        return entry != null;
    }

    @Override
    public Object nextElement() {
        if( !hasMoreElements() ) {
            throw new NoSuchElementException( "HashtableEnumerator" );
        }
        HashtableEntry e = entry;
        entry = e.next;
        return keys ? Integer.valueOf( e.hash ) : e.value;
    }
}
