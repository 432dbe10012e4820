/*
 * Caches index search results within one context so that an identical shareable search runs once,
 * and caches one prefilter expression per ticket-ID set instance. simpleSearch clones the command
 * and keys it by engine identity, result limit, locale and search expression. The first caller for
 * a key runs the search while concurrent callers wait on the same future. A failed search is
 * removed from the cache so that a later call runs it again. A single lock guards both maps, but
 * searches run outside it.
 */
package com.inet.helpdesk.core.ticketview;

import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.index.IndexSearchEngine;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.annotation.Nonnull;

/**
 * A scoped cache for search results and prefilter expressions.
 */
public final class TicketViewSearchEvaluationContext
{

    /**
     * Held only for map reads and writes, so a slow search never blocks callers of other keys.
     */
    private final Object lock = new Object();

    /**
     * Futures let a key be claimed before its result exists; completed values are unmodifiable
     * copies.
     */
    private final Map<Key, CompletableFuture<Set<?>>> entries = new HashMap<>();

    /**
     * Keyed by set instance, not contents: two equal sets that are different objects get separate
     * expressions.
     */
    private final Map<Set<Integer>, PrefilteredSearchExpression> prefilters = new IdentityHashMap<>();

    @SuppressWarnings( "unchecked" )
    public <ID> @Nonnull Set<ID> simpleSearch( @Nonnull IndexSearchEngine<ID> indexSearchEngine, @Nonnull SearchCommand searchCommand )
    {
        Objects.requireNonNull( indexSearchEngine );
        Objects.requireNonNull( searchCommand );
        SearchCommand cmd = searchCommand.clone();
        // Key captures only result limit, locale and expression, so commands carrying an ID, tags,
        // a token matcher or non-empty filters skip the cache and search on every call.
        if( !isShareable( cmd ) )
        {
            return immutableSearch( indexSearchEngine, cmd );
        }
        Key key = new Key( indexSearchEngine, cmd );
        CompletableFuture<Set<?>> entry;
        // Only the caller that inserts the future becomes owner; doing the check and insert under
        // the lock stops two threads from both running the same search.
        boolean owner = false;
        synchronized( lock )
        {
            entry = entries.get( key );
            if( entry == null )
            {
                entry = new CompletableFuture<>();
                entries.put( key, entry );
                owner = true;
            }
        }
        if( owner )
        {
            try
            {
                // Runs outside the lock; other threads for this key block in join until this
                // completes.
                entry.complete( immutableSearch( indexSearchEngine, cmd ) );
            }
            catch( RuntimeException | Error ex )
            {
                // Removed before failing the future so later calls retry, while threads already
                // holding it receive the failure.
                synchronized( lock )
                {
                    entries.remove( key );
                }
                entry.completeExceptionally( ex );
                throw ex;
            }
        }
        // The owner also reaches this join and gets its own, already completed result.
        try
        {
            return (Set<ID>)entry.join();
        }
        catch( CompletionException ex )
        {
            // Unwraps the failure so that waiting threads see the same RuntimeException or Error
            // the owner threw.
            Throwable cause = ex.getCause();
            if( cause instanceof RuntimeException )
            {
                throw (RuntimeException)cause;
            }
            if( cause instanceof Error )
            {
                throw (Error)cause;
            }
            throw ex;
        }
    }

    public @Nonnull PrefilteredSearchExpression getPrefilter( @Nonnull Set<Integer> ticketIds )
    {
        Objects.requireNonNull( ticketIds );
        synchronized( lock )
        {
            // The same set instance yields the same expression for the context's lifetime.
            return prefilters.computeIfAbsent( ticketIds, PrefilteredSearchExpression::ofFixedIDs );
        }
    }

    private static boolean isShareable( SearchCommand searchCommand )
    {
        return searchCommand.getID() == null && searchCommand.getTags() == null && searchCommand.getTokenMatcher() == null
               && ( searchCommand.getFilters() == null || searchCommand.getFilters().isEmpty() );
    }

    private static <ID> Set<ID> immutableSearch( IndexSearchEngine<ID> indexSearchEngine, SearchCommand searchCommand )
    {
        // Copying into an unmodifiable set lets one cached result be handed to many callers
        // without any of them altering it.
        return Collections.unmodifiableSet( new HashSet<>( indexSearchEngine.simpleSearch( searchCommand ) ) );
    }

    private static final class Key
    {

        private final IndexSearchEngine<?> indexSearchEngine;

        private final int resultLimit;

        private final Locale locale;

        private final AndSearchExpression expression;

        private final int hash;

        private Key( IndexSearchEngine<?> indexSearchEngine, SearchCommand searchCommand )
        {
            this.indexSearchEngine = indexSearchEngine;
            this.resultLimit = searchCommand.getResultLimit();
            this.locale = searchCommand.getLocale();
            this.expression = searchCommand.getSearchExpression();
            // Uses the identity hash to match the == engine comparison in equals, and computes it
            // once since every field is final.
            this.hash = Objects.hash( System.identityHashCode( indexSearchEngine ), resultLimit, locale, expression );
        }

        @Override
        public int hashCode()
        {
            return hash;
        }

        @Override
        public boolean equals( Object obj )
        {
            if( obj == this )
            {
                return true;
            }
            if( obj instanceof Key )
            {
                Key other = (Key)obj;
                // Comparing the stored hash first rejects most mismatches before the possibly
                // costlier expression comparison.
                return indexSearchEngine == other.indexSearchEngine && resultLimit == other.resultLimit && hash == other.hash
                       && Objects.equals( locale, other.locale ) && expression.equals( other.expression );
            }
            return false;
        }
    }
}
