// Stand-in for the platform's object with a size in memory, written from the program's calls; not the maker's code.
package com.inet.cache;

import java.util.Map;

/**
 * An object that tells its size in memory, with helpers to estimate sizes.
 */
public interface MemorySize {

    /**
     * @return the estimated size in bytes
     */
    long getSizeInMemory();

    /**
     * @param size a size in bytes
     * @return the size rounded up to the next multiple of 8
     */
    static long alignObjectSize( long size ) {
        return ( size + 7 ) & ~7L;
    }

    /**
     * @param value an object
     * @return the estimated size in bytes
     */
    static long getSizeOfObject( Object value ) {
        if( value == null ) {
            return 0;
        }
        if( value instanceof MemorySize ) {
            return ( (MemorySize)value ).getSizeInMemory();
        }
        if( value instanceof CharSequence ) {
            return alignObjectSize( 40L + 2L * ( (CharSequence)value ).length() );
        }
        if( value instanceof byte[] ) {
            return alignObjectSize( 16L + ( (byte[])value ).length );
        }
        if( value instanceof Map ) {
            return getSizeOfMap( (Map<?, ?>)value );
        }
        return 16L;
    }

    /**
     * @param map a map
     * @return the estimated size in bytes of the map and its content
     */
    static long getSizeOfMap( Map<?, ?> map ) {
        if( map == null ) {
            return 0;
        }
        long size = alignObjectSize( 48L + 32L * map.size() );
        for( Map.Entry<?, ?> entry : map.entrySet() ) {
            size += getSizeOfObject( entry.getKey() ) + getSizeOfObject( entry.getValue() );
        }
        return size;
    }
}
