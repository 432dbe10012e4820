/*
 * Presents one ticket as a read-only string-keyed map for the search index, resolving values from
 * the ticket on demand. get looks a key up first among ticket fields, then ticket attributes, then
 * the special keys for bundle slave state, reaStep ids and ticket tags, and finally among
 * pluggable search tags. entrySet evaluates every key once and caches the result, whereas get
 * evaluates again on each call. The attachments attribute is exposed as an int instead of a
 * Boolean.
 */
package com.inet.helpdesk.ticketmanager.search;

import com.inet.helpdesk.core.ticketmanager.PluggableTicketSearchTag;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.SearchTagTicketTags;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeHasAttachments;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.search.SearchTagBundleSlave;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Ticket Map for search
 *
 */
public class TicketMap extends AbstractMap<String, Object>
{
    /**
     * Keys answered by getSpecial's own cases; entrySet walks exactly these, and pluggable tag
     * keys separately.
     */
    static final List<String> SPECIAL_KEYS = Collections.unmodifiableList( Arrays.asList( "bundleslave", SearchTagReaStepIds.KEY, "tickettags" ));

    private final TicketVO ticket;

    private final Collection<Integer> reaStepIDs;

    private final Map<String, TicketField> fieldMap;

    private final Map<String, TicketAttribute> attributeMap;

    private final Map<String, PluggableTicketSearchTag> pluggableSearchTagMap;

    private final List<SearchTagTicketTags.TicketTag> ticketTags;

    /**
     * Built by the first entrySet call and reused afterwards.
     */
    private Set<Entry<String, Object>> entrySet;

    public TicketMap( @Nonnull TicketVO ticket, final Collection<Integer> reaStepIDs, @Nonnull Map<String, TicketField> fieldMap, @Nonnull Map<String, TicketAttribute> attributeMap, @Nonnull List<PluggableTicketSearchTag> pluggableSearchTags, @Nonnull List<SearchTagTicketTags.TicketTag> ticketTags )
    {
        this.ticket = ticket;
        this.reaStepIDs = reaStepIDs;
        this.fieldMap = fieldMap;
        this.attributeMap = attributeMap;

        // Keyed by each tag's search tag key; Collectors.toMap throws IllegalStateException if two
        // pluggable tags share a key.
        this.pluggableSearchTagMap = pluggableSearchTags.stream().collect( Collectors.toMap( pst -> pst.getSearchTag().getTag(), pst->pst ) );

        this.ticketTags = ticketTags; 
    }

    @Override
    public @Nullable Object get( Object key )
    {

        TicketField field = fieldMap.get( key );
        if( field != null )
        {
            return ticket.getValue( field );
        }
        TicketAttribute attribute = attributeMap.get( key );
        if( attribute != null )
        {
            return convertAttributeValueIfNeeded( attribute, ticket.getAttribute( attribute ) );
        }
        // Keys missing from both maps must be Strings because of this cast.
        return getSpecial( (String)key );
    }

    private @Nullable Object getSpecial( String key )
    {
        switch( key )
        {
            case "bundleslave":
                return SearchTagBundleSlave.valueAsInt( ticket.isSlaveInBundle() );
            case SearchTagReaStepIds.KEY:
                return reaStepIDs;
            case "tickettags":
                return getTicketTags();
            // Unknown keys that are not pluggable tags yield null.
            default:
                if( pluggableSearchTagMap.containsKey( key ))
                {
                    return pluggableSearchTagMap.get( key ).getValue( ticket );
                }
                return null;
        }
    }

    /**
     * Collects the Integer key of every tag whose checkFor accepts the ticket. With no match the
     * result is an empty set, which is non-null, so containsKey("tickettags") is always true.
     */
    private Set<Integer> getTicketTags() {
        Set<Integer> tags = new HashSet<>();
        for( SearchTagTicketTags.TicketTag tag : ticketTags ){
            if (tag.checkFor( ticket )){
                tags.add( (Integer)tag.getKey() );
            }
        }
        
        return Collections.unmodifiableSet( tags );
    }

    @Override
    public boolean containsKey( Object key )
    {
        TicketField<?> field = fieldMap.get( key );
        if( field != null )
        {
            return true;
        }
        TicketAttribute<?> attribute = attributeMap.get( key );
        if( attribute != null )
        {
            return true;
        }
        // Field and attribute keys count as present even with a null value, whereas special and
        // pluggable keys count only with a non-null value. Example: "reastepids" counts only when
        // the constructor received a non-null collection.
        Object val = getSpecial( (String)key );
        if( val != null )
        {
            return true;
        }
        PluggableTicketSearchTag<?> pluggableTicketSearchTag = pluggableSearchTagMap.get( key );
        if( pluggableTicketSearchTag != null )
        {
            return pluggableTicketSearchTag.getValue( ticket ) != null;
        }
        return false;
    }

    @Override
    public Set<Entry<String, Object>> entrySet()
    {
        // Field and attribute entries are stored even when null; special and pluggable entries
        // only when non-null. Pluggable entries are put last, so they win over an equal key.
        if( entrySet == null )
        {
            HashMap<String, Object> map = new HashMap<>();
            for( TicketField field : fieldMap.values() )
            {
                Object value = ticket.getValue( field );
                map.put( field.getKey(), value );
            }
            for( TicketAttribute attribute : attributeMap.values() )
            {
                Object attValue = convertAttributeValueIfNeeded( attribute, ticket.getAttribute( attribute ) );
                map.put( attribute.getKey(), attValue );
            }
            for( String key : SPECIAL_KEYS )
            {
                Object val = getSpecial( key );
                if( val != null )
                {
                    map.put( key, val );
                }
            }
            for( Entry<String, PluggableTicketSearchTag> entry : pluggableSearchTagMap.entrySet() )
            {
                Object val = entry.getValue().getValue( ticket );
                if( val != null )
                {
                    map.put( entry.getKey(), val );
                }
            }
            entrySet = Collections.unmodifiableSet( map.entrySet() );
        }
        return entrySet;
    }

    private Object convertAttributeValueIfNeeded( TicketAttribute attribute, Object value )
    {
        // Identity check on the attachments attribute only; a null value is passed through
        // unconverted.
        if( attribute == Tickets.ATTRIBUTE_ATTACHMENTS && value != null )
        {
            return TicketAttributeHasAttachments.valueAsInt( (Boolean)value );
        }
        return value;
    }
}
