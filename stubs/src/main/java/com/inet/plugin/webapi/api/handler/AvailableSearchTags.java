// Stand-in for the platform's web API handler of search tags, written from the program's calls; not the maker's code.
package com.inet.plugin.webapi.api.handler;

import com.inet.search.index.IndexSearchEngine;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Answers the search tags that a search engine knows ("searchtags" below a search handler).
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
        return searchEngine == null ? List.of() : searchEngine.getTags();
    }
}
