// Stand-in for the platform's API search tag, written from the program's calls; not the maker's code.
package com.inet.search.index;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;
import com.inet.search.tokenizers.SearchTokenizer;

/**
 * A search tag whose hits a subclass computes itself, instead of looking up indexed values. By default its
 * value is the id of the entry, and the entries are those that hold a value in a base tag.
 * @param <ID> the type of the ids
 */
public abstract class ApiSearchTag<ID> extends SearchTag {

    private final IndexSearchEngine<ID> index;

    private final SearchTag baseTag;

    /**
     * Creates the tag.
     * @param tag the key
     * @param tokenizer the tokenizer of search terms
     * @param priority the weight of hits
     * @param displayName the name to show
     * @param index the engine that holds the tag
     * @param baseTag the tag whose entries are the entries of this tag
     */
    public ApiSearchTag( String tag, SearchTokenizer tokenizer, int priority, Supplier<String> displayName, IndexSearchEngine<ID> index,
                         SearchTag baseTag ) {
        super( tag, tokenizer, priority, displayName );
        this.index = index;
        this.baseTag = baseTag;
    }

    /**
     * Adds the hits of one token of a condition.
     * @param condition the condition
     * @param map the target
     * @param token the token of the search term
     */
    protected void search( SearchCondition condition, SearchResultHolder<ID> map, String token ) {
        Iterator<ID> it = createIterator( false, TagIndex.IteratorType.ID, null, id -> true, null );
        while( it.hasNext() ) {
            ID id = it.next();
            for( String t : getTokenizer().tokens( id, SearchTokenizer.TYPE_INDEX ) ) {
                if( t != null && t.equals( token ) ) {
                    map.add( id, true, getTag(), token, condition );
                    break;
                }
            }
        }
    }

    /**
     * Adds every entry of the tag, for a condition that matches any value.
     * @param map the target
     * @param condition the condition
     */
    protected void getAllIds( SearchResultHolder<ID> map, SearchCondition condition ) {
        Iterator<ID> it = createIterator( false, TagIndex.IteratorType.ID, null, id -> true, null );
        while( it.hasNext() ) {
            map.add( it.next(), false, getTag(), "", condition );
        }
    }

    /**
     * Iterates the entries of the tag.
     * @param forward the order of the ids
     * @param itType what to return; ids by default
     * @param startsWith a prefix the id's text must start with, or null
     * @param filter the ids to keep
     * @param formatter makes text of each id, or null to return the ids
     * @param <T> the type of the elements
     * @return the iterator
     */
    @SuppressWarnings( "unchecked" )
    @Nonnull
    protected <T> Iterator<T> createIterator( boolean forward, @Nonnull TagIndex.IteratorType itType, @Nullable Comparable<?> startsWith,
                                              @Nonnull Predicate<ID> filter, @Nullable Function<Object, String> formatter ) {
        List<Object> list = new ArrayList<>();
        Iterator<ID> ids = index.createIdsIterator( baseTag != null ? baseTag : this, forward );
        String prefix = startsWith == null ? null : startsWith.toString();
        while( ids.hasNext() ) {
            ID id = ids.next();
            if( filter != null && !filter.test( id ) ) {
                continue;
            }
            if( prefix != null && !String.valueOf( id ).startsWith( prefix ) ) {
                continue;
            }
            list.add( formatter != null ? formatter.apply( id ) : id );
        }
        return (Iterator<T>)list.iterator();
    }
}
