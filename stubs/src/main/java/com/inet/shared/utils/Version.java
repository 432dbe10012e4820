// Stand-in for the platform's version number, written from the program's calls; not the maker's code.
package com.inet.shared.utils;

import java.util.Arrays;

/**
 * A version number of dot separated parts, for example "24.4.148"; compared part by part as numbers.
 */
public class Version implements Comparable<Version> {

    private final String text;

    private final int[] parts;

    /**
     * Creates a version.
     * @param text the version, for example "24.4"
     */
    public Version( String text ) {
        this.text = text.trim();
        String[] split = this.text.split( "[.\\-_ ]" );
        parts = new int[split.length];
        for( int i = 0; i < split.length; i++ ) {
            String digits = split[i].replaceAll( "[^0-9].*$", "" );
            parts[i] = digits.isEmpty() ? 0 : Integer.parseInt( digits );
        }
    }

    @Override
    public int compareTo( Version o ) {
        for( int i = 0; i < Math.max( parts.length, o.parts.length ); i++ ) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < o.parts.length ? o.parts[i] : 0;
            if( a != b ) {
                return Integer.compare( a, b );
            }
        }
        return 0;
    }

    /**
     * @param other another version
     * @return true if this version is the same or newer
     */
    public boolean isHigherOrEquals( Version other ) {
        return compareTo( other ) >= 0;
    }

    /**
     * @param other another version
     * @return true if this version is newer
     */
    public boolean isHigherThan( Version other ) {
        return compareTo( other ) > 0;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof Version && compareTo( (Version)obj ) == 0;
    }

    @Override
    public int hashCode() {
        int[] trimmed = parts;
        int n = trimmed.length;
        while( n > 0 && trimmed[n - 1] == 0 ) {
            n--;
        }
        return Arrays.hashCode( Arrays.copyOf( trimmed, n ) );
    }

    @Override
    public String toString() {
        return text;
    }
}
