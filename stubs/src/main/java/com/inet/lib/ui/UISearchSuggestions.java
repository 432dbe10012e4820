// Stand-in for the platform's source of search suggestions in settings, written from the program's calls; not the maker's code.
package com.inet.lib.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.plugin.NamedExtension;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.command.TokenMatcher;

/**
 * Completes the search inputs of settings interfaces. Its name is the one the input names.
 */
public interface UISearchSuggestions extends NamedExtension {

    /**
     * @param searchTerm the text typed so far
     * @param pageCount how many pages of suggestions are wanted
     * @return the suggestions
     */
    @Nonnull
    LoadSuggestionsResponse getSuggestions( @Nonnull String searchTerm, int pageCount );

    /**
     * @return the names of the tags that can be searched
     */
    @Nonnull
    Set<String> getAvailableTags();

    /**
     * @param searchTerm a search
     * @return a warning for the search, or null
     */
    @Nullable
    String getWarning( @Nonnull String searchTerm );

    /**
     * Adds the names of the suggested tags or of the token matchers.
     * @param result takes the names
     * @param tags {@link SearchTag}s or {@link TokenMatcher}s
     */
    default void addSuggestedField( Set<String> result, Collection<?> tags ) {
        for( Object tag : tags ) {
            if( tag instanceof SearchTag ) {
                if( ( (SearchTag)tag ).isSuggestedTag() ) {
                    result.add( ( (SearchTag)tag ).getTag() );
                }
            } else if( tag instanceof TokenMatcher ) {
                result.add( ( (TokenMatcher<?>)tag ).getTag() );
            }
        }
    }

    /**
     * One suggestion, as the browser applications get it.
     */
    class SuggestedEntry extends com.inet.remote.gui.shared.model.SuggestedEntry {

        /**
         * @param value the suggested value
         */
        public SuggestedEntry( SuggestedValue value ) {
            super( value );
        }
    }

    /**
     * A page of suggestions.
     */
    class LoadSuggestionsResponse {

        private final ArrayList<SuggestedEntry> tags;

        private final boolean                   hasMore;

        private final int                       pageCount;

        /**
         * @param tags the suggestions
         * @param hasMore whether there are more
         * @param pageCount the count of pages
         */
        public LoadSuggestionsResponse( ArrayList<SuggestedEntry> tags, boolean hasMore, int pageCount ) {
            this.tags = tags;
            this.hasMore = hasMore;
            this.pageCount = pageCount;
        }
    }
}
