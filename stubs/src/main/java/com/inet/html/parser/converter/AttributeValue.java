// Stand-in for the platform's CSS attribute value of the HTML editor, written from the program's calls; not the maker's code.
package com.inet.html.parser.converter;

import java.util.ArrayList;
import java.util.List;

/**
 * The value of a CSS property.
 */
public class AttributeValue {

    /**
     * Splits a CSS value into its space separated parts, keeping quoted and bracketed parts together.
     * @param value the value, may be null
     * @return the parts
     */
    public static List<String> split( String value ) {
        List<String> parts = new ArrayList<>();
        if( value == null ) {
            return parts;
        }
        StringBuilder current = new StringBuilder();
        int depth = 0;
        char quote = 0;
        for( char c : value.toCharArray() ) {
            if( quote != 0 ) {
                current.append( c );
                if( c == quote ) {
                    quote = 0;
                }
            } else if( c == '"' || c == '\'' ) {
                quote = c;
                current.append( c );
            } else if( c == '(' ) {
                depth++;
                current.append( c );
            } else if( c == ')' ) {
                depth--;
                current.append( c );
            } else if( Character.isWhitespace( c ) && depth == 0 ) {
                if( current.length() > 0 ) {
                    parts.add( current.toString() );
                    current.setLength( 0 );
                }
            } else {
                current.append( c );
            }
        }
        if( current.length() > 0 ) {
            parts.add( current.toString() );
        }
        return parts;
    }
}
