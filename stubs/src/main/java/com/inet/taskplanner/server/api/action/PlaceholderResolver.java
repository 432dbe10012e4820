// Stand-in for the platform's task planner placeholder resolver, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.action;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replaces placeholders such as [key] in a text with the values of one or more sets of meta data. A key with
 * values in several sets gets all distinct values, separated by commas.
 */
public class PlaceholderResolver {

    private final String text;
    private String start = "[";
    private String end = "]";
    private final Map<String, List<String>> values = new LinkedHashMap<>();

    /**
     * @param text the text with placeholders
     */
    public PlaceholderResolver( String text ) {
        this.text = text;
    }

    /**
     * @param start the characters that open a placeholder
     * @param end the characters that close a placeholder
     * @return this
     */
    public PlaceholderResolver withPlaceHolderCharacters( String start, String end ) {
        this.start = start;
        this.end = end;
        return this;
    }

    /**
     * @param metaData one set of values; may be null
     * @return this
     */
    public PlaceholderResolver addMetaData( Map<String, String> metaData ) {
        if( metaData != null ) {
            for( Map.Entry<String, String> entry : metaData.entrySet() ) {
                if( entry.getValue() == null ) {
                    continue;
                }
                List<String> list = values.computeIfAbsent( entry.getKey(), k -> new ArrayList<>() );
                if( !list.contains( entry.getValue() ) ) {
                    list.add( entry.getValue() );
                }
            }
        }
        return this;
    }

    /**
     * @return the text with the known placeholders replaced; unknown ones stay
     */
    public String resolve() {
        if( text == null ) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        int pos = 0;
        while( true ) {
            int open = text.indexOf( start, pos );
            int close = open < 0 ? -1 : text.indexOf( end, open + start.length() );
            if( open < 0 || close < 0 ) {
                result.append( text, pos, text.length() );
                return result.toString();
            }
            String key = text.substring( open + start.length(), close );
            List<String> list = values.get( key );
            result.append( text, pos, open );
            if( list == null ) {
                result.append( text, open, close + end.length() );
            } else {
                result.append( String.join( ",", list ) );
            }
            pos = close + end.length();
        }
    }
}
