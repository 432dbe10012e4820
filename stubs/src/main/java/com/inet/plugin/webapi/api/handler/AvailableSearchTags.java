// Stand-in for the platform's web API handler of search tags, written from the program's calls; not the maker's code.
package com.inet.plugin.webapi.api.handler;

import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Answers the search tags that a search engine knows ("searchtags" below a search handler), each as plain values: its
 * name, display name, data type and whether it is suggested.
 */
public class AvailableSearchTags extends RequestHandler<Void, Object> {

    private final Supplier<? extends IndexSearchEngine<?>> engine;

    /**
     * @param engine gives the search engine
     */
    public AvailableSearchTags( Supplier<? extends IndexSearchEngine<?>> engine ) {
        super( "searchtags" );
        this.engine = engine;
    }

    @Override
    public Object handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable Void inputObject,
                          boolean previewModeEnabled ) throws IOException {
        IndexSearchEngine<?> searchEngine = engine.get();
        List<Map<String, Object>> tags = new ArrayList<>();
        if( searchEngine != null ) {
            for( SearchTag tag : searchEngine.getTags() ) {
                Map<String, Object> values = new LinkedHashMap<>();
                values.put( "name", tag.getTag() );
                values.put( "displayName", tag.getDisplayName() );
                values.put( "dataType", tag.getDataType() );
                values.put( "suggested", tag.isSuggestedTag() );
                tags.add( values );
            }
        }
        return tags;
    }
}
