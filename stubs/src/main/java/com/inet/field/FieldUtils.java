// Stand-in for the platform's helpers of fields, written from the program's calls; not the maker's code.
package com.inet.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Helpers for select options.
 */
public class FieldUtils {

    private FieldUtils() {
    }

    /**
     * Filters the options by their label and returns a page of them.
     * @param searchTerm the text the label must contain, null or empty for all
     * @param skip the count of matching options to skip
     * @param top the greatest count to return, negative for all
     * @param options all options
     * @return the page
     */
    public static SelectOptionResult getOptions( String searchTerm, int skip, int top, List<SelectOption> options ) {
        String term = searchTerm == null ? "" : searchTerm.trim().toLowerCase( Locale.ROOT );
        List<SelectOption> matching = new ArrayList<>();
        for( SelectOption option : options ) {
            String label = option.getLabel();
            if( term.isEmpty() || (label != null && label.toLowerCase( Locale.ROOT ).contains( term )) ) {
                matching.add( option );
            }
        }
        int from = Math.max( 0, Math.min( skip, matching.size() ) );
        int to = top < 0 ? matching.size() : Math.min( matching.size(), from + top );
        return new SelectOptionResult( matching.size(), new ArrayList<>( matching.subList( from, to ) ) );
    }

    /**
     * Filters the values by their display names and returns a page of them.
     * @param searchTerm the text the display name must contain, null or empty for all
     * @param skip the count of matching options to skip
     * @param top the greatest count to return, negative for all
     * @param values the values with their display names
     * @param <K> the type of the values
     * @return the page
     */
    public static <K> SelectOptionResult getOptions( String searchTerm, int skip, int top, Map<K, String> values ) {
        return getOptions( searchTerm, skip, top, values, ( value, label ) -> new SelectOption( String.valueOf( value ), label ) );
    }

    /**
     * Filters the values by their display names and returns a page of them.
     * @param searchTerm the text the display name must contain, null or empty for all
     * @param skip the count of matching options to skip
     * @param top the greatest count to return, negative for all
     * @param values the values with their display names
     * @param creator makes the option of a value and its display name
     * @param <K> the type of the values
     * @return the page
     */
    public static <K> SelectOptionResult getOptions( String searchTerm, int skip, int top, Map<K, String> values,
                                                     BiFunction<K, String, SelectOption> creator ) {
        List<SelectOption> options = new ArrayList<>();
        for( Map.Entry<K, String> entry : values.entrySet() ) {
            options.add( creator.apply( entry.getKey(), entry.getValue() ) );
        }
        return getOptions( searchTerm, skip, top, options );
    }
}
