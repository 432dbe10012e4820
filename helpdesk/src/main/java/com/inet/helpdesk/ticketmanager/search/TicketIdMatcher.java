/*
 * Search tag that matches ticket ids against the numeric ids in the index instead of tokenized
 * text. search decodes the query term into an id and turns the condition operator into a
 * comparison. It then adds every indexed id that passes to the result holder. createIterator, used
 * for value listings, converts a string prefix into a number and always iterates ids. It narrows
 * them to ids whose leading decimal digits equal that number and can format each id. A term that
 * cannot be decoded adds nothing.
 */
package com.inet.helpdesk.ticketmanager.search;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.lib.util.StringFunctions;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.ApiSearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.SearchResultHolder;
import com.inet.search.index.TagIndex;
import com.inet.search.tokenizers.NoTokenTokenizer;

import java.util.Collections;
import java.util.Iterator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link ApiSearchTag} for the 'ticketid' field.
 *
 */
public class TicketIdMatcher extends ApiSearchTag<Integer>
{
    public static final String KEY = "ticketid";

    /**
     * Create the ticket id search tag.
     * @param index The index where to search.
     */
    TicketIdMatcher( @Nonnull IndexSearchEngine<Integer> index )
    {
        super( KEY, new NoTokenTokenizer(), 200, () -> Tickets.MSG.getMsg("field.ticketid"), index, index.getTag( "statusid" ) );
    }

    /**
     * Overwritten {@link ApiSearchTag} method as the search term should be shortened to it's integer numbers.
     * @see ApiSearchTag#search(SearchCondition, SearchResultHolder, String)
     */
    protected void search( SearchCondition condition, SearchResultHolder<Integer> map, String lkey )
    {
        try
        {
            // A negative decoded id means the term is not a ticket id, so the term adds no
            // results.
            final int id = Tickets.decodeTicketID(lkey, false);
            if( id < 0 )
            {
                return;
            }
            Predicate<Integer> filter;
            // Example: a term decoding to 42 with GE keeps ids 42 and above. Any operator other
            // than the five listed, equality included, falls back to an exact match.
            switch( condition.getOperator() )
            {
                case GT:
                    filter = v -> v > id;
                    break;
                case GE:
                    filter = v -> v >= id;
                    break;
                case LT:
                    filter = v -> v < id;
                    break;
                case LE:
                    filter = v -> v <= id;
                    break;
                case Unequals:
                    filter = v -> {
                        // v is unboxed for the comparison with the int id, so this compares
                        // numbers, not Integer references; the same holds for the == below.
                        return v != id;
                    };
                    break;
                default:
                    filter = v -> {
                        return v == id;
                    };
            }
            // Calls the base iterator directly, bypassing the prefix handling of the override
            // below; with ID iteration and no formatter, each element is an Integer id.
            Iterator<Integer> it = super.createIterator( false, TagIndex.IteratorType.ID, null, filter, null );
            while( it.hasNext() )
            {
                Integer value = it.next();
                map.add( value, true, getTag(), lkey, condition );
            }
        }
        catch( Exception e )
        {
            // ignore the query term
        }
    }

    /**
     * Overwritten {@link ApiSearchTag} method which is used searching for all values.
     * @see ApiSearchTag#createIterator(boolean, TagIndex.IteratorType, Comparable, Predicate, Function)
     */
    @Override
    protected <T> @Nonnull Iterator<T> createIterator( boolean forward, TagIndex.@Nonnull IteratorType itType,
                                                       @Nullable Comparable<?> startsWith,
                                                       @Nonnull Predicate<Integer> filter,
                                                       @Nullable Function<Object, String> formatter )
    {
        try
        {
            // Only a String prefix is converted: an empty one means no prefix, otherwise it must
            // parse as an integer. A prefix such as "abc" returns an empty iterator.
            if( startsWith != null && startsWith.getClass() == String.class )
            {
                if( StringFunctions.isEmpty( (String)startsWith ) )
                {
                    startsWith = null;
                }
                else
                {
                    startsWith = Integer.valueOf( (String)startsWith );
                }
            }
        }
        catch( NumberFormatException e )
        {
            return Collections.emptyIterator();
        }
        // VALUES requests are served from the ID iterator, so the listed values are the ticket ids
        // themselves.
        if( itType == TagIndex.IteratorType.VALUES )
        {
            itType = TagIndex.IteratorType.ID;
        }
        // The base iterator gets no prefix and no formatter; the given filter applies there, and
        // the prefix is applied afterwards on the numbers.
        Iterator<Integer> it = super.createIterator( forward, itType, null, filter, null );
        if( startsWith instanceof Number )
        {
            Iterator<Integer> allIds = it;
            Iterable<Integer> iterable = () -> allIds;
            Stream<Integer> stream = StreamSupport.stream( iterable.spliterator(), false );
            // Uses the static helper filter(int), not the filter parameter, and wraps the existing
            // iterator lazily in a stream.
            it = stream.filter( filter( ((Number)startsWith).intValue( ) ) ).iterator();
        }
        if( formatter != null )
        {
            // Lazily formats each id on next(); hasNext is delegated unchanged.
            Iterator delegate = it;
            return new Iterator<>()
            {
                @Override
                public boolean hasNext()
                {
                    return delegate.hasNext();
                }

                @Override
                public T next()
                {
                    return (T)formatter.apply( delegate.next() );
                }
            };

        }
        return (Iterator<T>)it;
    }

    private static Predicate<? super Integer> filter( int startsWith )
    {
        // Compares absolute values and drops trailing digits until the id equals the prefix or
        // falls below it. Example: id 1234 with prefix 12 goes 1234, 123, 12 and matches; with
        // prefix 13 it reaches 12 < 13 and fails. A prefix of 0 matches every id, since dividing
        // always ends at 0.
        return id -> {
            int value = Math.abs( id );
            int starts = Math.abs( startsWith );
            while( value != starts )
            {
                if( value < starts )
                {
                    return false;
                }
                value = value / 10;
            }
            return true;
        };
    }
}
