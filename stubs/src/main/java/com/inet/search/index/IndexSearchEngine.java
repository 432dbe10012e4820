// Stand-in for the platform's index search engine, written from the program's calls; not the maker's code.
package com.inet.search.index;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.JoinSearchCondition;
import com.inet.search.command.JoinTokenMatcher;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.PhraseSearchExpression;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.SubtractSearchExpression;
import com.inet.search.command.TokenMatcher;
import com.inet.search.tokenizers.SearchTokenizer;

/**
 * An in-memory index over the entries of a data cache: it keeps the values of every entry by tag, answers
 * search commands (conditions, phrases, AND/OR/subtract, prefilters, joins, filters) with scored hits, iterates
 * tags in value order and proposes values while typing.
 * @param <ID> the type of the entries' ids
 */
public class IndexSearchEngine<ID> {

    /** The logger of the search. */
    public static final Logger LOGGER = LogManager.getLogger( "Search" );

    /** The result of a search that a newer search with the same id cancelled. */
    @SuppressWarnings( "rawtypes" )
    public static final Set CANCEL_RESULT = Collections.unmodifiableSet( new HashSet<>() );

    /** A filter that keeps every id. */
    @SuppressWarnings( "rawtypes" )
    public static final Predicate MATCH_ALL = id -> true;

    /** A filter that keeps no id. */
    @SuppressWarnings( "rawtypes" )
    public static final Predicate MATCH_NONE = id -> false;

    private final String name;

    private final Map<String, SearchTag> tags = Collections.synchronizedMap( new LinkedHashMap<>() );

    private final List<TokenMatcher<?>> tokenMatchers = new CopyOnWriteArrayList<>();

    private final Map<ID, Map<String, Object>> entries = new ConcurrentHashMap<>();

    private final List<SearchResultListener<ID>> resultListeners = new CopyOnWriteArrayList<>();

    private final Map<SearchID, AtomicBoolean> running = new ConcurrentHashMap<>();

    private SearchTag primaryTag;

    private AbstractSearchDataCache<ID> data;

    private volatile boolean reindexRunning;

    private volatile long toBeIndexed = -1;

    /**
     * Creates an engine.
     * @param name the name of the index
     * @param reindexKey a key that changes when the index must be built again; the index is built at each start here
     * @param persistent whether the index outlives the server; this index is held in memory
     * @param idClass the type of the ids
     */
    public IndexSearchEngine( String name, String reindexKey, boolean persistent, Class<ID> idClass ) {
        this( name, reindexKey, persistent, idClass, false );
    }

    /**
     * Creates an engine.
     * @param name the name of the index
     * @param reindexKey a key that changes when the index must be built again
     * @param persistent whether the index outlives the server
     * @param idClass the type of the ids
     * @param async whether the index is filled in the background
     */
    public IndexSearchEngine( String name, String reindexKey, boolean persistent, Class<ID> idClass, boolean async ) {
        this.name = name;
    }

    /**
     * @return the name of the index
     */
    public String getName() {
        return name;
    }

    // ---- tags and token matchers

    /**
     * Adds a tag.
     * @param tag the tag
     * @throws IOException if the index of the tag can't be created
     */
    public void addTag( SearchTag tag ) throws IOException {
        tags.put( tag.getTag(), tag );
    }

    /**
     * Removes a tag.
     * @param key the key of the tag
     */
    public void removeTag( String key ) {
        tags.remove( key );
    }

    /**
     * Returns a tag.
     * @param key the key of the tag, or its display name
     * @return the tag, or null
     */
    @Nullable
    public SearchTag getTag( String key ) {
        if( key == null ) {
            return null;
        }
        SearchTag tag = tags.get( key );
        if( tag == null ) {
            synchronized( tags ) {
                for( SearchTag t : tags.values() ) {
                    if( t.getTag().equalsIgnoreCase( key ) || t.getDisplayName().replace( ' ', '-' ).equalsIgnoreCase( key.replace( ' ', '-' ) ) ) {
                        return t;
                    }
                }
            }
        }
        return tag;
    }

    /**
     * @return all tags
     */
    public Set<SearchTag> getTags() {
        synchronized( tags ) {
            return new LinkedHashSet<>( tags.values() );
        }
    }

    /**
     * Sets the tag whose hits count most.
     * @param tag the tag
     */
    public void setPrimaryTag( SearchTag tag ) {
        tags.put( tag.getTag(), tag );
        primaryTag = tag;
    }

    /**
     * Adds a token matcher.
     * @param matcher the matcher
     */
    public void addTokenMatcher( TokenMatcher<?> matcher ) {
        tokenMatchers.add( matcher );
    }

    /**
     * Removes a token matcher.
     * @param matcher the matcher
     */
    public void removeTokenMatcher( TokenMatcher<?> matcher ) {
        tokenMatchers.remove( matcher );
    }

    /**
     * @return the token matchers
     */
    public List<TokenMatcher<?>> getTokenMatcher() {
        return new ArrayList<>( tokenMatchers );
    }

    // ---- data

    /**
     * Sets the source of the entries and fills the index from it; later changes come through its listeners.
     * @param data the source
     */
    public void setData( AbstractSearchDataCache<ID> data ) {
        setData( data, 1 );
    }

    /**
     * Sets the source of the entries and fills the index from it.
     * @param data the source
     * @param threads the count of threads to fill with; one here
     */
    public void setData( AbstractSearchDataCache<ID> data, int threads ) {
        this.data = data;
        data.addListener( new SearchDataCacheChangeListener<ID>() {
            @Override
            public void entryAdded( ID id, Map<String, Object> values ) {
                put( id, values );
            }

            @Override
            public void entryRemoved( ID id, Map<String, Object> values ) {
                entries.remove( id );
                fireChange();
            }

            @Override
            public void entryChanged( ID id, Map<String, Object> oldValues, Map<String, Object> newValues ) {
                // as an index does: the old values are taken out and the new ones put in; a list (such as the ids of a
                // ticket's steps) loses the old elements and gains the new ones, and stays a list
                Map<String, Object> current = entries.get( id );
                Map<String, Object> merged = current == null ? new HashMap<>() : new HashMap<>( current );
                if( newValues != null ) {
                    if( oldValues != null ) {
                        for( Map.Entry<String, Object> old : oldValues.entrySet() ) {
                            Object value = merged.get( old.getKey() );
                            if( value instanceof Collection && old.getValue() instanceof Collection ) {
                                Collection<Object> rest = new LinkedHashSet<>( (Collection<?>)value );
                                rest.removeAll( (Collection<?>)old.getValue() );
                                merged.put( old.getKey(), new ArrayList<>( rest ) );
                            } else if( !newValues.containsKey( old.getKey() ) ) {
                                merged.remove( old.getKey() );
                            }
                        }
                    }
                    for( Map.Entry<String, Object> added : newValues.entrySet() ) {
                        Object value = merged.get( added.getKey() );
                        if( value instanceof Collection && added.getValue() instanceof Collection ) {
                            Collection<Object> all = new LinkedHashSet<>( (Collection<?>)value );
                            all.addAll( (Collection<?>)added.getValue() );
                            merged.put( added.getKey(), new ArrayList<>( all ) );
                        } else {
                            merged.put( added.getKey(), added.getValue() );
                        }
                    }
                }
                entries.put( id, merged );
                fireChange();
            }
        } );
        reIndex();
    }

    private void put( ID id, Map<String, Object> values ) {
        entries.put( id, values == null ? new HashMap<>() : new HashMap<>( values ) );
        fireChange();
    }

    private void fireChange() {
        for( SearchResultListener<ID> listener : resultListeners ) {
            try {
                listener.fire();
            } catch( RuntimeException e ) {
                LOGGER.error( e );
            }
        }
    }

    /**
     * Builds the index again from the data source.
     */
    public synchronized void reIndex() {
        if( data == null ) {
            return;
        }
        reindexRunning = true;
        long start = System.currentTimeMillis();
        try {
            Map<ID, Map<String, Object>> all = new HashMap<>();
            for( Iterator<ID> it = data.iterator(); it.hasNext(); ) {
                ID id = it.next();
                Map<String, Object> values = data.getCacheEntry( id );
                if( values != null ) {
                    all.put( id, new HashMap<>( values ) );
                }
            }
            entries.keySet().retainAll( all.keySet() );
            entries.putAll( all );
            toBeIndexed = all.size();
        } finally {
            reindexRunning = false;
            LOGGER.debug( "Index " + name + " filled with " + entries.size() + " entries in " + (System.currentTimeMillis() - start) + " ms" );
        }
        fireChange();
    }

    /**
     * Builds the index again in the background.
     */
    public void reIndexAsync() {
        reindexRunning = true;
        Thread thread = new Thread( this::reIndex, "Reindex " + name );
        thread.setDaemon( true );
        thread.start();
    }

    /**
     * @return true while the index is built
     */
    public boolean isReindexRunning() {
        return reindexRunning;
    }

    /**
     * @return the count of entries in the index
     */
    public int getIndexCountOfIDs() {
        return entries.size();
    }

    /**
     * Returns the state of the index.
     * @param toBeIndexed the count of entries expected
     * @return the state
     */
    public IndexerStatus getIndexerStatus( long toBeIndexed ) {
        return new IndexerStatus( reindexRunning, entries.size(), toBeIndexed );
    }

    /**
     * Returns the indexed values of an entry.
     * @param id the id
     * @return the values by tag key, or null
     */
    @Nullable
    public Map<String, Object> getValues( ID id ) {
        return entries.get( id );
    }

    // ---- listeners

    /**
     * Adds a listener that is told when results may change; it is told once at once, in the background, since its
     * search has a first result now.
     * @param listener the listener
     */
    public void addSearchResultListener( SearchResultListener<ID> listener ) {
        resultListeners.add( listener );
        ForkJoinPool.commonPool().execute( () -> {
            if( resultListeners.contains( listener ) ) {
                try {
                    listener.fire();
                } catch( RuntimeException e ) {
                    LOGGER.error( e );
                }
            }
        } );
    }

    /**
     * Removes a listener.
     * @param listener the listener
     */
    public void removeSearchResultListener( SearchResultListener<ID> listener ) {
        resultListeners.remove( listener );
    }

    // ---- search

    /**
     * Cancels the running search with the given id.
     * @param id the id
     */
    public void cancel( SearchID id ) {
        AtomicBoolean flag = running.get( id );
        if( flag != null ) {
            flag.set( true );
        }
    }

    /**
     * Searches and returns the ids of the hits.
     * @param command the search
     * @return the ids, or {@link #CANCEL_RESULT} if a newer search with the same id cancelled this one
     */
    @SuppressWarnings( "unchecked" )
    public Set<ID> simpleSearch( SearchCommand command ) {
        AtomicBoolean cancelled = new AtomicBoolean();
        Map<ID, Double> hits = run( command, cancelled );
        if( cancelled.get() ) {
            return CANCEL_RESULT;
        }
        Set<ID> result = new LinkedHashSet<>();
        for( SearchResultEntry<ID> e : order( hits ) ) {
            result.add( e.getId() );
            if( command.getResultLimit() > 0 && result.size() >= command.getResultLimit() ) {
                break;
            }
        }
        return result;
    }

    /**
     * Searches and returns the hits, best first.
     * @param command the search
     * @return the hits
     */
    public SearchResult<ID> search( SearchCommand command ) {
        AtomicBoolean cancelled = new AtomicBoolean();
        List<SearchResultEntry<ID>> list = order( run( command, cancelled ) );
        int limit = command.getResultLimit();
        boolean partial = cancelled.get();
        if( limit > 0 && list.size() > limit ) {
            list = new ArrayList<>( list.subList( 0, limit ) );
            partial = true;
        }
        return new SearchResult<>( list, partial );
    }

    private Map<ID, Double> run( SearchCommand command, AtomicBoolean cancelled ) {
        SearchID searchID = command.getID();
        if( searchID != null ) {
            AtomicBoolean old = running.put( searchID, cancelled );
            if( old != null ) {
                old.set( true );
            }
        }
        try {
            Map<ID, Double> universe = new LinkedHashMap<>();
            for( ID id : entries.keySet() ) {
                universe.put( id, 0d );
            }
            Map<ID, Double> hits = evaluateAnd( command.getSearchExpression(), universe, command );
            for( Predicate<?> filter : command.getFilters() ) {
                @SuppressWarnings( "unchecked" )
                Predicate<ID> f = (Predicate<ID>)filter;
                hits.keySet().removeIf( id -> !f.test( id ) );
            }
            for( SearchExpression boost : command.getBoostingExpressions() ) {
                Map<ID, Double> boosted = evaluate( boost, new LinkedHashMap<>( hits ), command );
                boosted.forEach( ( id, score ) -> hits.merge( id, score, Double::sum ) );
            }
            return hits;
        } finally {
            if( searchID != null ) {
                running.remove( searchID, cancelled );
            }
        }
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private List<SearchResultEntry<ID>> order( Map<ID, Double> hits ) {
        List<SearchResultEntry<ID>> list = new ArrayList<>( hits.size() );
        hits.forEach( ( id, score ) -> list.add( new SearchResultEntry<>( id, score ) ) );
        list.sort( ( a, b ) -> {
            int c = Double.compare( b.getScore(), a.getScore() );
            if( c != 0 ) {
                return c;
            }
            Object x = a.getId();
            Object y = b.getId();
            if( x instanceof Comparable && y != null && x.getClass() == y.getClass() ) {
                return ((Comparable)y).compareTo( x );
            }
            return String.valueOf( x ).compareTo( String.valueOf( y ) );
        } );
        return list;
    }

    /**
     * Evaluates an expression on candidates.
     * @param expr the expression
     * @param candidates the candidates with their scores so far
     * @param command the search, which tells where a text without a name looks
     * @return the matching candidates with their scores
     */
    private Map<ID, Double> evaluate( SearchExpression expr, Map<ID, Double> candidates, SearchCommand command ) {
        if( expr == null ) {
            return candidates;
        }
        if( expr instanceof AndSearchExpression ) {
            return evaluateAnd( (AndSearchExpression)expr, candidates, command );
        }
        if( expr instanceof OrSearchExpression ) {
            Map<ID, Double> result = new LinkedHashMap<>();
            for( SearchExpression e : (OrSearchExpression)expr ) {
                evaluate( e, new LinkedHashMap<>( candidates ), command ).forEach( ( id, score ) -> result.merge( id, score, Math::max ) );
            }
            return result;
        }
        if( expr instanceof SubtractSearchExpression ) {
            Map<ID, Double> result = new LinkedHashMap<>( candidates );
            result.keySet().removeAll( evaluate( ((SubtractSearchExpression)expr).getRight(), new LinkedHashMap<>( candidates ), command ).keySet() );
            return result;
        }
        if( expr instanceof PrefilteredSearchExpression ) {
            PrefilteredSearchExpression prefiltered = (PrefilteredSearchExpression)expr;
            if( prefiltered.isEmpty() ) {
                candidates.clear();
            } else {
                candidates.keySet().retainAll( new HashSet<>( prefiltered.getIDs() ) );
            }
            return candidates;
        }
        if( expr instanceof PhraseSearchExpression ) {
            PhraseSearchExpression phrase = (PhraseSearchExpression)expr;
            if( phrase.getTag() == null ) {
                return matchText( phrase.getOperator(), String.join( " ", phrase.getTokens() ), phrase.getTokens(), phrase.getTokens().isEmpty(), candidates, command );
            }
            return match( phrase.getTag(), phrase.getOperator(), phrase.getTokens(), phrase.getTokens().isEmpty(), candidates );
        }
        if( expr instanceof SearchCondition ) {
            return evaluateCondition( (SearchCondition)expr, candidates, command );
        }
        throw new IllegalArgumentException( "Unknown search expression: " + expr.getClass().getName() );
    }

    private Map<ID, Double> evaluateAnd( Collection<SearchExpression> and, Map<ID, Double> candidates, SearchCommand command ) {
        Map<ID, Double> result = candidates;
        List<SearchExpression> subtract = new ArrayList<>();
        for( SearchExpression e : and ) {
            if( e instanceof SubtractSearchExpression ) {
                subtract.add( e );
                continue;
            }
            result = evaluate( e, result, command );
        }
        for( SearchExpression e : subtract ) {
            result = evaluate( e, result, command );
        }
        return result;
    }

    @SuppressWarnings( "unchecked" )
    private Map<ID, Double> evaluateCondition( SearchCondition condition, Map<ID, Double> candidates, SearchCommand command ) {
        SearchTag tag = condition.getLeftOperand() == null ? null : getTag( condition.getLeftOperand() );
        SearchTermOperator op = condition.getOperator();
        Object right = condition.getRightOperand();
        if( condition instanceof JoinSearchCondition ) {
            op = SearchTermOperator.IN;
        }
        if( tag instanceof ApiSearchTag ) {
            ApiSearchTag<ID> api = (ApiSearchTag<ID>)tag;
            SearchResultHolder<ID> holder = new SearchResultHolder<>( tag.getPriority() );
            Set<String> tokens = searchTokens( tag, right );
            if( tokens.isEmpty() ) {
                api.getAllIds( holder, condition );
            } else {
                for( String token : tokens ) {
                    api.search( condition, holder, token );
                }
            }
            Map<ID, Double> result = new LinkedHashMap<>();
            holder.getHits().forEach( ( id, score ) -> {
                Double old = candidates.get( id );
                if( old != null ) {
                    result.put( id, old + score );
                }
            } );
            return result;
        }
        if( condition.getLeftOperand() != null && tag == null ) {
            // unknown tag: compare the raw values under that key
            tag = new SearchTag( condition.getLeftOperand(), 1 );
        }
        switch( op ) {
            case GT:
            case GE:
            case LT:
            case LE:
            case BETWEEN:
            case NOT_BETWEEN:
            case KeyEquals:
                return compareValues( tag, op, right, candidates );
            case IN: {
                List<Object> elements = elements( right );
                Map<ID, Double> result = new LinkedHashMap<>();
                Set<String> wanted = new HashSet<>();
                for( Object element : elements ) {
                    for( String token : tag == null ? Collections.singleton( String.valueOf( element ) ) : searchTokens( tag, element ) ) {
                        wanted.add( token.toLowerCase() );
                    }
                }
                for( Map.Entry<ID, Double> e : candidates.entrySet() ) {
                    Map<String, Object> values = entries.get( e.getKey() );
                    if( values == null ) {
                        continue;
                    }
                    Object value = values.get( tag.getTag() );
                    Set<String> have = indexTokens( tag, value );
                    boolean hit = value == null ? elements.contains( null ) : have.stream().anyMatch( h -> h != null && wanted.contains( h.toLowerCase() ) );
                    if( hit ) {
                        result.put( e.getKey(), e.getValue() + Math.max( tag.getPriority(), 1 ) );
                    }
                }
                return result;
            }
            case Unequals: {
                Map<ID, Double> matching = match( tag == null ? null : tag.getTag(), SearchTermOperator.Equals, searchTokens( tag, right ), isEmpty( right ),
                                                  new LinkedHashMap<>( candidates ) );
                Map<ID, Double> result = new LinkedHashMap<>( candidates );
                result.keySet().removeAll( matching.keySet() );
                return result;
            }
            default:
                if( tag == null ) {
                    return matchText( op, right, searchTokens( null, right ), isEmpty( right ), candidates, command );
                }
                return match( tag.getTag(), op, searchTokens( tag, right ), isEmpty( right ), candidates );
        }
    }

    private static boolean isEmpty( Object value ) {
        return value == null || (value instanceof String && ((String)value).trim().isEmpty());
    }

    private Set<String> searchTokens( SearchTag tag, Object value ) {
        if( value == null ) {
            return Collections.emptySet();
        }
        SearchTokenizer tokenizer = tag == null ? com.inet.search.tokenizers.TextSearchTokenizer.DEFAULT : tag.getTokenizer();
        Set<String> tokens = new LinkedHashSet<>( tokenizer.tokens( value, SearchTokenizer.TYPE_SEARCH ) );
        tokens.remove( null );
        return tokens;
    }

    private Set<String> indexTokens( SearchTag tag, Object value ) {
        try {
            Set<String> tokens = tag.getTokenizer().tokens( value, SearchTokenizer.TYPE_INDEX );
            return tokens == null ? Collections.emptySet() : tokens;
        } catch( RuntimeException e ) {
            return Collections.emptySet();
        }
    }

    /**
     * Matches a text without a tag name: against the tags with text search (those of the command, else all), and
     * through the joins with text search (the command's token matchers, else all) against the fields of other
     * engines; an entry matches if one of them does.
     */
    private Map<ID, Double> matchText( SearchTermOperator op, Object text, Set<String> tokens, boolean matchAnyValue, Map<ID, Double> candidates,
                                       SearchCommand command ) {
        Map<ID, Double> result = match( null, op, tokens, matchAnyValue, new LinkedHashMap<>( candidates ), command.getTags() );
        if( matchAnyValue || tokens.isEmpty() ) {
            return result;
        }
        for( TokenMatcher<?> matcher : command.getTokenMatcher() != null ? command.getTokenMatcher() : tokenMatchers ) {
            if( matcher instanceof JoinTokenMatcher && matcher.isTextSearchEnabled() ) {
                SearchExpression join = ((JoinTokenMatcher)matcher).createSearchExpression( String.valueOf( text ), op );
                evaluate( join, new LinkedHashMap<>( candidates ), command ).forEach( ( id, score ) -> result.merge( id, score, Math::max ) );
            }
        }
        return result;
    }

    /**
     * Matches search tokens against the tokens of a tag, or of every tag with text search if the tag is null.
     */
    private Map<ID, Double> match( String tagKey, SearchTermOperator op, Set<String> tokens, boolean matchAnyValue, Map<ID, Double> candidates ) {
        return match( tagKey, op, tokens, matchAnyValue, candidates, null );
    }

    /**
     * Matches search tokens against the tokens of a tag, or, if the tag is null, of every tag with text search
     * among the given tags (null: all tags of this engine).
     */
    private Map<ID, Double> match( String tagKey, SearchTermOperator op, Set<String> tokens, boolean matchAnyValue, Map<ID, Double> candidates,
                                   Collection<SearchTag> textTags ) {
        List<SearchTag> searched = new ArrayList<>();
        if( tagKey != null ) {
            SearchTag tag = getTag( tagKey );
            searched.add( tag != null ? tag : new SearchTag( tagKey, 1 ) );
        } else {
            for( SearchTag tag : textTags != null ? textTags : getTags() ) {
                if( tag.isTextSearchEnabled() && !(tag instanceof ApiSearchTag) ) {
                    searched.add( tag );
                }
            }
        }
        Map<ID, Double> result = new LinkedHashMap<>();
        for( Map.Entry<ID, Double> e : candidates.entrySet() ) {
            Map<String, Object> values = entries.get( e.getKey() );
            if( values == null ) {
                continue;
            }
            double score = 0;
            boolean hit = false;
            for( SearchTag tag : searched ) {
                Object value = values.get( tag.getTag() );
                Set<String> have = indexTokens( tag, value );
                boolean tagHit;
                if( matchAnyValue ) {
                    // an empty term: Equals finds entries without value, StartsWith and Contains those with any value
                    boolean hasValue = !have.isEmpty() && !(have.size() == 1 && have.contains( null ));
                    tagHit = op == SearchTermOperator.Equals ? !hasValue : hasValue;
                } else {
                    tagHit = !tokens.isEmpty() && containsAll( have, tokens, op );
                }
                if( tagHit ) {
                    hit = true;
                    score += Math.max( tag.getPriority(), 1 ) * (tag == primaryTag ? 2 : 1);
                }
            }
            if( hit ) {
                result.put( e.getKey(), e.getValue() + score );
            }
        }
        return result;
    }

    private static boolean containsAll( Set<String> have, Set<String> wanted, SearchTermOperator op ) {
        for( String w : wanted ) {
            boolean found = false;
            String v = w.toLowerCase();
            for( String h : have ) {
                if( h == null ) {
                    continue;
                }
                String l = h.toLowerCase();
                if( op == SearchTermOperator.StartsWith ? l.startsWith( v ) : op == SearchTermOperator.Contains ? l.contains( v ) : l.equals( v ) ) {
                    found = true;
                    break;
                }
            }
            if( !found ) {
                return false;
            }
        }
        return true;
    }

    private Map<ID, Double> compareValues( SearchTag tag, SearchTermOperator op, Object right, Map<ID, Double> candidates ) {
        List<Object> bounds = elements( right );
        Map<ID, Double> result = new LinkedHashMap<>();
        for( Map.Entry<ID, Double> e : candidates.entrySet() ) {
            Map<String, Object> values = entries.get( e.getKey() );
            if( values == null ) {
                continue;
            }
            boolean hit = false;
            for( Object value : elements( values.get( tag.getTag() ) ) ) {
                if( value == null ) {
                    continue;
                }
                switch( op ) {
                    case KeyEquals:
                        hit = compare( value, right ) == 0;
                        break;
                    case GT:
                        hit = compare( value, right ) > 0;
                        break;
                    case GE:
                        hit = compare( value, right ) >= 0;
                        break;
                    case LT:
                        hit = compare( value, right ) < 0;
                        break;
                    case LE:
                        hit = compare( value, right ) <= 0;
                        break;
                    default:
                        boolean between = bounds.size() == 2 && (bounds.get( 0 ) == null || compare( value, bounds.get( 0 ) ) >= 0)
                                          && (bounds.get( 1 ) == null || compare( value, bounds.get( 1 ) ) <= 0);
                        hit = op == SearchTermOperator.BETWEEN ? between : !between;
                }
                if( hit ) {
                    break;
                }
            }
            if( hit ) {
                result.put( e.getKey(), e.getValue() + Math.max( tag.getPriority(), 1 ) );
            }
        }
        return result;
    }

    private static List<Object> elements( Object value ) {
        List<Object> list = new ArrayList<>();
        if( value instanceof Collection ) {
            list.addAll( (Collection<?>)value );
        } else if( value instanceof Object[] ) {
            Collections.addAll( list, (Object[])value );
        } else if( value instanceof int[] ) {
            for( int i : (int[])value ) {
                list.add( i );
            }
        } else if( value instanceof Map ) {
            list.addAll( ((Map<?, ?>)value).keySet() );
        } else {
            list.add( value );
        }
        return list;
    }

    /**
     * Compares two values: numbers by their value (text that holds a number too), dates by their time, the rest
     * by their text.
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static int compare( Object a, Object b ) {
        if( a == b ) {
            return 0;
        }
        if( a == null || b == null ) {
            return a == null ? -1 : 1;
        }
        Double x = number( a );
        Double y = number( b );
        if( x != null && y != null ) {
            return Double.compare( x, y );
        }
        if( a instanceof Comparable && a.getClass() == b.getClass() ) {
            return ((Comparable)a).compareTo( b );
        }
        return String.valueOf( a ).compareToIgnoreCase( String.valueOf( b ) );
    }

    private static Double number( Object value ) {
        if( value instanceof Number ) {
            return ((Number)value).doubleValue();
        }
        if( value instanceof java.util.Date ) {
            return (double)((java.util.Date)value).getTime();
        }
        if( value instanceof String ) {
            try {
                return Double.valueOf( ((String)value).trim() );
            } catch( NumberFormatException e ) {
                return null;
            }
        }
        return null;
    }

    // ---- iterators

    /**
     * Gives a value of the index in the form the iterators return: numbers and text as they are, dates as
     * milliseconds, anything else (for example GUIDs) as text.
     */
    private static Object normalize( Object value ) {
        if( value == null || value instanceof Number || value instanceof String || value instanceof Boolean ) {
            return value;
        }
        if( value instanceof java.util.Date ) {
            return ((java.util.Date)value).getTime();
        }
        return value.toString();
    }

    private TreeMap<Object, Set<ID>> valueMap( SearchTag tag, @Nullable Comparable<?> startsWith, @Nullable Predicate<ID> filter, boolean withNull ) {
        TreeMap<Object, Set<ID>> map = new TreeMap<>( IndexSearchEngine::compare );
        Set<ID> nulls = new LinkedHashSet<>();
        String prefix = startsWith == null ? null : startsWith.toString().toLowerCase();
        for( Map.Entry<ID, Map<String, Object>> e : entries.entrySet() ) {
            if( filter != null && !filter.test( e.getKey() ) ) {
                continue;
            }
            List<Object> values = elements( e.getValue().get( tag.getTag() ) );
            values.removeIf( Objects::isNull );
            if( values.isEmpty() ) {
                nulls.add( e.getKey() );
                continue;
            }
            for( Object value : values ) {
                value = normalize( value );
                if( prefix != null && !String.valueOf( value ).toLowerCase().startsWith( prefix ) ) {
                    continue;
                }
                map.computeIfAbsent( value, k -> new LinkedHashSet<>() ).add( e.getKey() );
            }
        }
        if( withNull && !nulls.isEmpty() && prefix == null ) {
            map.put( null, nulls );
        }
        return map;
    }

    @SuppressWarnings( "unchecked" )
    private static <K, ID> Iterator<Map.Entry<K, Set<ID>>> entries( Map<Object, Set<ID>> map ) {
        List<Map.Entry<K, Set<ID>>> list = new ArrayList<>();
        for( Map.Entry<Object, Set<ID>> e : map.entrySet() ) {
            list.add( new AbstractMap.SimpleImmutableEntry<>( (K)e.getKey(), e.getValue() ) );
        }
        return list.iterator();
    }

    /**
     * Iterates the distinct values of a tag, each with the ids that hold it, in ascending order; the ids without
     * value come first, under the key null.
     * @param tag the tag
     * @param startsWith a prefix of the values, or null
     * @param filter the ids to regard
     * @param <K> the type of the values
     * @return the iterator
     */
    public <K> Iterator<Map.Entry<K, Set<ID>>> createEntryIterator( SearchTag tag, @Nullable Comparable<?> startsWith, @Nullable Predicate<ID> filter ) {
        return entries( valueMap( tag, startsWith, filter, true ) );
    }

    /**
     * Iterates the distinct values of a tag, each with the ids that hold it.
     * @param tag the tag
     * @param forward true for ascending order
     * @param <K> the type of the values
     * @return the iterator
     */
    public <K> Iterator<Map.Entry<K, Set<ID>>> createEntryIterator( SearchTag tag, boolean forward ) {
        TreeMap<Object, Set<ID>> map = valueMap( tag, null, null, true );
        return entries( forward ? map : map.descendingMap() );
    }

    /**
     * Iterates all ids in the order of their values in a tag; ids without value come first in ascending order.
     * @param tag the tag
     * @param forward true for ascending order
     * @return the iterator
     */
    public Iterator<ID> createIdsIterator( SearchTag tag, boolean forward ) {
        return createIdsIterator( tag, forward, null );
    }

    /**
     * Iterates ids in the order of their values in a tag.
     * @param tag the tag
     * @param forward true for ascending order
     * @param filter the ids to regard, or null for all
     * @return the iterator
     */
    public Iterator<ID> createIdsIterator( SearchTag tag, boolean forward, @Nullable Predicate<ID> filter ) {
        TreeMap<Object, Set<ID>> map = valueMap( tag, null, filter, true );
        List<ID> ids = new ArrayList<>();
        Set<ID> seen = new HashSet<>();
        for( Set<ID> set : (forward ? map : map.descendingMap()).values() ) {
            for( ID id : set ) {
                if( seen.add( id ) ) {
                    ids.add( id );
                }
            }
        }
        return ids.iterator();
    }

    /**
     * Iterates the distinct values of a tag.
     * @param tag the tag
     * @param forward true for ascending order
     * @param <T> the type of the values
     * @return the iterator
     */
    public <T> Iterator<T> createValuesIterator( SearchTag tag, boolean forward ) {
        return createValuesIterator( tag, forward, null, null );
    }

    /**
     * Iterates the distinct values of a tag, in ascending order.
     * @param tag the tag
     * @param startsWith a prefix of the values, or null
     * @param filter the ids to regard
     * @param <T> the type of the values
     * @return the iterator
     */
    public <T> Iterator<T> createValuesIterator( SearchTag tag, @Nullable Comparable<?> startsWith, @Nullable Predicate<ID> filter ) {
        return createValuesIterator( tag, true, startsWith, filter );
    }

    /**
     * Iterates the distinct values of a tag.
     * @param tag the tag
     * @param forward true for ascending order
     * @param startsWith a prefix of the values, or null
     * @param filter the ids to regard
     * @param <T> the type of the values
     * @return the iterator
     */
    @SuppressWarnings( "unchecked" )
    public <T> Iterator<T> createValuesIterator( SearchTag tag, boolean forward, @Nullable Comparable<?> startsWith, @Nullable Predicate<ID> filter ) {
        TreeMap<Object, Set<ID>> map = valueMap( tag, startsWith, filter, false );
        return new ArrayList<>( (Collection<T>)(forward ? map : map.descendingMap()).keySet() ).iterator();
    }

    /**
     * Iterates the distinct display names of the values of a tag (for map tags the names of the keys), sorted.
     * @param tag the tag
     * @param startsWith a prefix of the names; "" for all
     * @return the iterator
     */
    public Iterator<String> createDisplayValuesIterator( SearchTag tag, String startsWith ) {
        Set<String> names = new java.util.TreeSet<>( String.CASE_INSENSITIVE_ORDER );
        String prefix = startsWith == null ? "" : startsWith.toLowerCase();
        for( Map<String, Object> values : entries.values() ) {
            for( Object value : elements( values.get( tag.getTag() ) ) ) {
                String name = value == null ? null : tag.getDisplayValue( value );
                if( name != null && name.toLowerCase().startsWith( prefix ) ) {
                    names.add( name );
                }
            }
        }
        return names.iterator();
    }

    /**
     * Replaces tags and builds the index again.
     * @param removed the tags to remove
     * @param added the tags to add
     * @throws IOException if a tag can't be added
     */
    public void changeTagsAndReindex( List<SearchTag> removed, List<SearchTag> added ) throws IOException {
        for( SearchTag tag : removed ) {
            removeTag( tag.getTag() );
        }
        for( SearchTag tag : added ) {
            addTag( tag );
        }
        reIndex();
    }

    // ---- suggestions

    /**
     * Proposes completions of the last word of a search phrase.
     * @param phrase the phrase typed so far
     * @param filter limits the proposals, or null
     * @return the proposals
     */
    public List<SuggestedValue> getSuggestedValues( String phrase, @Nullable SuggestedValuesFilter<ID> filter ) {
        return getSuggestedValues( phrase, filter == null ? 100 : filter.getMaxValues(), filter );
    }

    /**
     * Proposes completions of the last word of a search phrase: tag names, and values of the suggested tags.
     * @param phrase the phrase typed so far
     * @param max the most proposals
     * @param filter limits the proposals, or null
     * @return the proposals
     */
    public List<SuggestedValue> getSuggestedValues( String phrase, int max, @Nullable SuggestedValuesFilter<ID> filter ) {
        List<SuggestedValue> result = new ArrayList<>();
        String text = phrase == null ? "" : phrase.trim();
        int space = text.lastIndexOf( ' ' );
        String word = (space < 0 ? text : text.substring( space + 1 )).toLowerCase();
        String tagName = null;
        int colon = word.indexOf( ':' );
        if( colon > 0 ) {
            tagName = word.substring( 0, colon );
            word = word.substring( colon + 1 );
        }
        if( word.startsWith( "\"" ) ) {
            word = word.substring( 1 );
        }
        Collection<SearchTag> allowed = filter == null ? null : filter.getSearchTags();
        Predicate<ID> condition = filter == null ? null : filter.getCondition();
        for( SearchTag tag : getTags() ) {
            if( result.size() >= max ) {
                break;
            }
            if( allowed != null ? !allowed.contains( tag ) : !tag.isSuggestedTag() ) {
                continue;
            }
            String display = tag.getDisplayName().replace( ' ', '-' );
            if( tagName == null && !word.isEmpty() && display.toLowerCase().startsWith( word ) ) {
                result.add( new SuggestedValue( display + ":", tag.getDisplayName(), tag.getTag(), SuggestedValue.SuggestedValueType.TAG ) );
            }
            if( tagName != null && !display.equalsIgnoreCase( tagName ) && !tag.getTag().equalsIgnoreCase( tagName ) ) {
                continue;
            }
            Map<? extends Comparable<?>, String> mapData = tag.getMapData();
            Iterator<Map.Entry<Object, Set<ID>>> it = createEntryIterator( tag, null, condition );
            while( it.hasNext() && result.size() < max ) {
                Object value = it.next().getKey();
                if( value == null ) {
                    continue;
                }
                String shown = mapData.containsKey( value ) ? mapData.get( value ) : String.valueOf( value );
                if( shown == null || !shown.toLowerCase().startsWith( word ) || (word.isEmpty() && tagName == null) ) {
                    continue;
                }
                String quoted = shown.indexOf( ' ' ) >= 0 ? '"' + shown + '"' : shown;
                result.add( new SuggestedValue( display + ":" + quoted, shown, tag.getTag(), SuggestedValue.SuggestedValueType.VALUE ) );
            }
        }
        if( tagName == null && !word.isEmpty() ) {
            Collection<TokenMatcher<ID>> matchers = filter == null ? null : filter.getTokenMatchers();
            for( TokenMatcher<?> matcher : tokenMatchers ) {
                if( result.size() >= max ) {
                    break;
                }
                if( matchers != null && !matchers.contains( matcher ) ) {
                    continue;
                }
                String display = matcher.getDisplayName().replace( ' ', '-' );
                if( display.toLowerCase().startsWith( word ) ) {
                    result.add( new SuggestedValue( display + ":", matcher.getDisplayName(), matcher.getTag(), SuggestedValue.SuggestedValueType.TOKEN ) );
                }
            }
        }
        result.sort( Comparator.naturalOrder() );
        return result;
    }
}
