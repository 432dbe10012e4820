package com.inet.helpdesk.core.ticketmanager.model.tickets.search;

import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.ApiSearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.SearchResultHolder;
import com.inet.search.index.TagIndex;
import com.inet.search.tokenizers.NoTokenTokenizer;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The tag for the links between itil tickets
 * <p>
 * The tag itself doesn't contain informations only the ID of the ticket and the other related tickets. Additionally
 * no complex queries are supported.
 */
public class SearchTagItilLinks extends ApiSearchTag<Integer>
{
    /** The key / name of the search tag */
    public static final String KEY = "itilLinks";

    /**
     * Resolved once when the class is loaded, so the plugin manager must already provide an
     * ItilLinkManager by then.
     */
    private static final ItilLinkManager MANAGER = ServerPluginManager.getInstance().getSingleInstance(ItilLinkManager.class);

    /**
     * Create a new instance
     *
     * @param index the index used
     */
    public SearchTagItilLinks( @Nonnull IndexSearchEngine<Integer> index )
    {
        super( KEY, new NoTokenTokenizer(), 200, () -> Tickets.MSG.getMsg( "searchtag.itilmaster.label" ), index,
                index.getTag( "statusid" ) );
    }

    /**
     * A token that does not decode to a ticket ID yields a negative value and adds nothing. Only
     * conditions whose left operand is this tag's key produce matches.
     */
    protected void search( SearchCondition condition, SearchResultHolder<Integer> map, String token )
    {
        int id = Tickets.decodeTicketID( token, false );
        if( id < 0 )
        {
            return;
        }
        if ( condition.getLeftOperand() != null && condition.getLeftOperand().equalsIgnoreCase( KEY ) )
        {
            // Range and inequality operators return no matches; every other operator is treated as
            // an equality lookup on the ticket ID.
            switch( condition.getOperator() )
            {
                case GT:
                case Unequals:
                case LT:
                case BETWEEN:
                case NOT_BETWEEN:
                    // currently not supported
                    return;
                default:
                    break;
            }
            ItilLinkManager itilLinkManager = MANAGER;

            // Get the connected tickets. If this ticket is the slave get its master otherwise if it is a master
            // get all it's slaves.
            Set<Integer> itilList = itilLinkManager.getItilSlavesLinkedTo( id );
            // Example: ticket 7 is a slave of master 3, whose slaves are 7, 8 and 9. Ticket 7 has
            // no slaves of its own, so the result becomes {7, 8, 9, 3}.
            Integer itilMaster = itilLinkManager.getItilMasterOf( id );
            if (itilMaster != null)
            {
                if ( itilList.size() == 0 )
                {
                    // this ticket is a slave, so use all slaves of its master
                    itilList = itilLinkManager.getItilSlavesLinkedTo(itilMaster);
                }
                itilList.add(itilMaster);
            }
            else if ( itilList.size() > 0 )
            {
                // this ticket is a master without a master ticket of its own
                itilList.add( id );
            }

            // add the list to the result
            for (Integer next : itilList )
            {
                // Every linked ticket is reported as a direct match of this tag for the given
                // token.
                map.add( next, true, getTag(), token, condition );
            }
        }
    }

    /**
     * Collects every master that has slaves, plus all of those slaves. Tickets without ITIL links
     * are never added.
     */
    protected void getAllIds( SearchResultHolder<Integer> map, SearchCondition condition )
    {
        ItilLinkManager itilLinkManager = MANAGER;

        // Get all connected tickets, but only those with an ITIL Master ID
        Set<Integer> itilMastersLinkedToSlaves = itilLinkManager.getItilMastersLinkedToSlaves();
        // Get all Slaves to the Master and also add them to the result set
        for (Integer masterID : itilMastersLinkedToSlaves)
        {
            // add the master id
            map.add( masterID, false, KEY, "", condition );
            Set<Integer> itilList = itilLinkManager.getItilSlavesLinkedTo( masterID );
            for (Integer slave : itilList)
            {
                //add the slave id
                map.add( slave, false, KEY, "", condition );
            }
        }
    }

    @Override
    protected <T> @Nonnull Iterator<T> createIterator( boolean forward, TagIndex.@Nonnull IteratorType itType,
            @Nullable Comparable<?> startsWith, @Nonnull Predicate<Integer> filter, @Nullable Function<Object, String> formatter )
    {
        try
        {
            // An empty string means no prefix. A string that is not numeric gives an empty
            // iterator below.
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
        // Only master IDs are iterated. Slaves are not offered here.
        Set<Integer> itilMastersLinkedToSlaves = MANAGER.getItilMastersLinkedToSlaves();
        Iterator<Integer> it = itilMastersLinkedToSlaves.iterator();
        if( filter != null )
        {
            Iterator<Integer> allIds = it;
            Iterable<Integer> iterable = () -> allIds;
            it = StreamSupport.stream( iterable.spliterator(), false ).filter( filter ).iterator();
        }
        // The prefix filter is applied after the caller's filter, so both must pass.
        if( startsWith instanceof Number )
        {
            Iterator<Integer> allIds = it;
            Iterable<Integer> iterable = () -> allIds;
            it = StreamSupport.stream( iterable.spliterator(), false ).filter( filter( ((Number)startsWith).intValue() ) ).iterator();
        }
        // IDs are formatted lazily, one per call to next().
        if( formatter != null )
        {
            Iterator<?> it_ = it;
            return (Iterator<T>)new Iterator<String>()
            {

                @Override
                public boolean hasNext()
                {
                    return it_.hasNext();
                }

                @Override
                public String next()
                {
                    return formatter.apply( it_.next() );
                }
            };
        }
        return (Iterator<T>)it;
    }

    /**
     * Decimal prefix match on absolute values. Trailing digits are dropped until the value equals
     * or falls below the prefix. With prefix 12, the IDs 12, 123 and 1204 match, but 21 does not.
     * Prefix 0 matches every ID, because dividing eventually reaches 0.
     */
    @SuppressWarnings( {"unchecked", "rawtypes"} )
    private static Predicate<? super Integer> filter( int startsWith )
    {
        return (Predicate)( (Predicate<Integer>)id -> {
            int value = Math.abs( id.intValue() );
            int starts = Math.abs( startsWith );
            while( value != starts )
            {
                if( value < starts )
                {
                    return false;
                }
                value /= 10;
            }
            return true;
        } );
    }

    @Override
    public boolean isTextSearchEnabled()
    {
        // Follows the ITIL ID field's search tag, so both tags enable text search together.
        return Tickets.FIELD_ITIL_ID.getSearchTag().isTextSearchEnabled();
    }
}
