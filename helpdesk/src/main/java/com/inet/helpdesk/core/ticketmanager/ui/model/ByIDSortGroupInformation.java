package com.inet.helpdesk.core.ticketmanager.ui.model;

import java.util.function.Function;

import javax.annotation.Nonnull;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;

/**
 * Groups the tickets by the value (e.g. an ID) of a field or attribute: the key of a group is the value as text,
 * and a given function makes the group of a key.
 */
@InternalApi
public class ByIDSortGroupInformation extends SortGroupInformation
{
    private final String                      key;

    private final Function<String, SortGroup> sortGroupFactory;

    /**
     * @param key the key of the field or attribute
     * @param sortGroupFactory makes the group of a key; the key is "" for tickets without a value
     */
    public ByIDSortGroupInformation( String key, Function<String, SortGroup> sortGroupFactory )
    {
        this.key = key;
        this.sortGroupFactory = sortGroupFactory;
    }

    @Override
    public String getSortGroupKey( @Nonnull TicketVO ticket )
    {
        if( ticket == null )
        {
            return "";
        }
        Object value = ticket.getForKey( key );
        return value == null ? "" : String.valueOf( value );
    }

    @Override
    public SortGroup getSortGroupForKey( String sortGroupKey )
    {
        return sortGroupFactory.apply( sortGroupKey == null ? "" : sortGroupKey );
    }
}
