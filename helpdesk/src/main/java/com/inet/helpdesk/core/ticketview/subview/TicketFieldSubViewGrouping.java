/*
 * Builds the child views of a ticket view from the values one ticket field takes, then sorts them
 * by display name with a collator for the client's locale. Fields with map data get one child per
 * map entry, and can also get children for values read from tickets that are not in the map. Other
 * fields either get one child per distinct stored value, compared without case, or, when the
 * parent tokenizes grouping values, one child per token found in the search index. Only index
 * entries that share a ticket with the parent's result produce children.
 */
package com.inet.helpdesk.core.ticketview.subview;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReaderForSystem;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewSearchEvaluationContext;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.TextSearchTokenizerWithoutNormalize;
import com.inet.search.utils.UmlautsUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Subview grouping by the values of a ticket field.
 *
 * All ticket-values for key <code>this.key</code> is taken as Subviews
 *
 */
public class TicketFieldSubViewGrouping extends SimpleSubViewGrouping
{

    /**
     * Null when the instance was created from a key; getField then looks up the field on each
     * call.
     */
    private TicketField<?> field;

    /**
     * @param field the ticket field
     */
    public TicketFieldSubViewGrouping( @Nonnull TicketField<?> field )
    {
        super( field.getKey() );
        this.field = field;
    }

    /**
     * @param key of the ticket field
     */
    public TicketFieldSubViewGrouping( String key )
    {
        super( key );
    }

    /**
     * Callers dereference the result directly, so a key-only instance needs a key that
     * Tickets.getFieldByKey resolves.
     */
    private TicketField<?> getField()
    {
        if( field != null )
        {
            return field;
        }
        return Tickets.getFieldByKey( getKey() );
    }

    @Override
    @Nonnull
    public String getDisplayName()
    {
        return getField().getSearchTag().getDisplayName();
    }

    /**
     * Map-typed fields are grouped by their map entries, so tokenizing is offered only for the
     * other data types.
     */
    @Override
    public boolean supportsTokenizeGroupingValues()
    {
        switch( getField().getSearchTag().getDataType() )
        {
            case IntegerMap:
            case StringMap:
                return false;
            default:
                return true;
        }
    }

    /**
     * Children built from map entries or stored values use the lower-cased text as the map key, so
     * values differing only in case share one child. Tokenized children use the token itself as
     * both ID and display name.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public List<SubView<?>> getSubViews( @Nonnull TicketViewFactory parent, @Nonnull GUID accountID, Locale locale,
                                         @Nonnull Set<Integer> ticketIDs,
                                         @Nonnull TicketViewSearchEvaluationContext searchContext )
    {
        List<SubView<?>> subViews = new ArrayList<>();
        TicketField<?> field = getField();
        SearchTag searchTag = field.getSearchTag();
        switch( searchTag.getDataType() )
        {
            case IntegerMap:
            case StringMap:
                HashMap<String, SubView<?>> mapView = new HashMap<>();
                for( Entry<? extends Comparable<?>, String> entry : searchTag.getMapData().entrySet() )
                {
                    Object id = entry.getKey();
                    if( id == null )
                    {
                        continue;
                    }
                    // Map IDs are keyed lower-cased so that appendNotTokenizedSubViews finds them
                    // and does not add a second child for a ticket value with the same text.
                    String key = id.toString().toLowerCase();
                    mapView.put( key, new SubView( parent, this, id, entry.getValue(), null, null ) );
                }
                // Map entries count toward the MAX_NODE_COUNT check in appendNotTokenizedSubViews,
                // so with 100 or more map entries no extra values are added.
                if( searchTag.showAlsoNonMapValues() )
                {
                    appendNotTokenizedSubViews( mapView, parent, field, searchTag, ticketIDs );
                }
                subViews.addAll( mapView.values() );
                break;
            default:
                if( !parent.isTokenizeGroupingValues() )
                {
                    HashMap<String, SubView<?>> map = new HashMap<>();
                    appendNotTokenizedSubViews( map, parent, field, searchTag, ticketIDs );
                    subViews.addAll( map.values() );
                    break;
                }
                TicketReaderForSystem reader = TicketManager.getReaderForSystem();
                IndexSearchEngine<Integer> engine = reader.getSearchEngine();
                TextSearchTokenizerWithoutNormalize tokenizer = new TextSearchTokenizerWithoutNormalize();
                HashMap<String, Set<Integer>> map = new HashMap<>();
                // All index entries of the tag are read; only those used by a ticket of the parent
                // view are kept. The number of shown nodes is capped later in appendSubViewStates.
                Iterator<Entry<Object, Set<Integer>>> it = engine.createEntryIterator( searchTag, true );
                while( it.hasNext() )
                {
                    Entry<Object, Set<Integer>> entry = it.next();
                    // Index entries whose tickets are all outside the parent view are skipped
                    // before tokenizing.
                    if( !hasIntersection( entry.getValue(), ticketIDs ) )
                    {
                        continue;
                    }
                    Object val = entry.getKey();
                    // A token found in several index entries collects the union of their ticket
                    // IDs. These sets keep every ticket of the entry, not only those in the parent
                    // view.
                    for( String viewID : tokenizer.tokens( val, 1 ) )
                    {
                        Set<Integer> ids = map.get( viewID );
                        if( ids == null )
                        {
                            // A copy is stored, so later addAll calls do not change the set owned
                            // by the index entry.
                            ids = new HashSet<>( entry.getValue() );
                            map.put( viewID, ids );
                        }
                        else
                        {
                            ids.addAll( entry.getValue() );
                        }
                    }
                }
                // remove umlaut-replaced texts that have the same tickets as the original text
                for( Entry<String, Set<Integer>> entry : new HashMap<>( map ).entrySet() )
                {
                    String viewID = entry.getKey();
                    // The loop walks a copy of the map, so removing keys here does not disturb the
                    // iteration. A variant form of the token is dropped only when it is also a key
                    // and maps to exactly the same tickets; the form being looked at stays.
                    String replaced = UmlautsUtils.replaceUmlauts( viewID );
                    if( !replaced.equals( viewID ) )
                    {
                        Set<Integer> ids = map.get( replaced );
                        if( ids != null && ids.equals( entry.getValue() ) )
                        {
                            map.remove( replaced );
                        }
                    }
                    replaced = UmlautsUtils.flattenToAscii( viewID );
                    if( !replaced.equals( viewID ) )
                    {
                        Set<Integer> ids = map.get( replaced );
                        if( ids != null && ids.equals( entry.getValue() ) )
                        {
                            map.remove( replaced );
                        }
                    }
                }
                for( String viewID : map.keySet() )
                {
                    subViews.add( new SubView( parent, this, viewID, viewID, null, null ) );
                }
        }
        // SubView.getDisplayName returns "" for a null name, so the collator never compares null.
        Collator collator = Collator.getInstance( ClientLocale.getThreadLocale() );
        subViews.sort( ( sv1, sv2 ) -> collator.compare( sv1.getDisplayName(), sv2.getDisplayName() ) );
        return subViews;
    }

    /**
     * Adds at most one child per distinct lower-cased value until the map holds MAX_NODE_COUNT
     * entries. The text shown for a value is read from a stored ticket rather than from the index
     * entry key.
     */
    private void appendNotTokenizedSubViews( HashMap<String, SubView<?>> map, @Nonnull TicketViewFactory parent,
                                             TicketField<?> field, SearchTag searchTag, @Nonnull Set<Integer> ticketIDs )
    {
        TicketReaderForSystem reader = TicketManager.getReaderForSystem();
        IndexSearchEngine<Integer> ticketIndex = reader.getSearchEngine();
        Iterator<Entry<Object, Set<Integer>>> esit = ticketIndex.createEntryIterator( searchTag, true );
        while( esit.hasNext() )
        {
            if( map.size() >= MAX_NODE_COUNT )
            {
                break;
            }
            Entry<Object, Set<Integer>> entry = esit.next();
            Set<Integer> ids = entry.getValue();

            // hasIntersection returns false for an empty ID set, so Collections.max below always
            // gets at least one element.
            if( hasIntersection( ids, ticketIDs ) )
            {
                // Check if there is an existing ticket for this entry
                Integer id = Collections.max( ids );
                TicketVO ticket = reader.getTicket( id );
                if( ticket == null )
                {
                    // the newest ticket is not stored already
                    ticket = getNewestExistingTicket( reader, ids );
                    if(ticket == null)
                    {
                        // there is no newest ticket stored aktually
                        continue;
                    }
                }
                // Entries whose newest stored ticket has no value for the field give no child.
                Object val = ticket.getValue( field );
                if( val == null )
                {
                    // not a valid value to read the value from the ticket
                    continue;
                }
                String viewID = val.toString();
                // The first spelling seen becomes the display name. For example, "Berlin" followed
                // by "berlin" gives one child with key "berlin" shown as "Berlin".
                String key = viewID.toLowerCase();
                SubView<?> subview = map.get( key );
                if( subview == null )
                {
                    subview = new SubView( parent, this, key, viewID, null, null );
                    map.put( key, subview );
                }
            }
        }
    }

    /**
     * Tries the IDs from highest to lowest and returns the first ticket the reader finds. For IDs
     * {3, 7, 12} it tries 12, then 7, then 3, and returns null if none is stored.
     */
    @Nullable
    private static TicketVO getNewestExistingTicket( @Nonnull TicketReaderForSystem reader, @Nonnull Set<Integer> ids )
    {
        TreeSet<Integer> sortedIDs = new TreeSet<>( Collections.reverseOrder() );
        sortedIDs.addAll( ids );
        for( Integer id : sortedIDs )
        {
            TicketVO ticket = reader.getTicket( id );
            if( ticket != null )
            {
                return ticket;
            }
        }
        return null;
    }

    /**
     * Iterates the smaller set and probes the larger one. For sizes 3 and 1000 this is at most 3
     * lookups, and it returns false as soon as either set is empty.
     */
    private static <T> boolean hasIntersection( @Nonnull Set<T> set1, @Nonnull Set<T> set2 )
    {
        if( set1.size() < set2.size() )
        {
            for( T element : set1 )
            {
                if( set2.contains( element ) )
                {
                    return true;
                }
            }
        } else
        {
            for( T element : set2 )
            {
                if( set1.contains( element ) )
                {
                    return true;
                }
            }
        }
        return false;
    }
}
