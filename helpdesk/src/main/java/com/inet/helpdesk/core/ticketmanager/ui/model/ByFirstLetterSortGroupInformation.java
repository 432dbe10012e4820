/*
 * Buckets tickets for grouped lists. getSortGroupKey maps a ticket to the upper-cased first letter
 * of its column's display value. A value that starts with any other character gets "#", and a null
 * ticket or a blank value gets the empty key. getSortGroupForKey turns each key back into a named
 * group, and the empty key becomes the localized "unset" label.
 */
package com.inet.helpdesk.core.ticketmanager.ui.model;

import java.util.Locale;

import javax.annotation.Nonnull;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.http.servlet.ClientLocale;

/**
 * Groups the tickets by the first letter of the display value of a column. Values that start with no letter
 * share the group "#".
 */
@InternalApi
public class ByFirstLetterSortGroupInformation extends SortGroupInformation
{
    private static final String         OTHER = "#";

    private final TicketFieldDefinition definition;

    /**
     * @param definition the column
     */
    public ByFirstLetterSortGroupInformation( TicketFieldDefinition definition )
    {
        this.definition = definition;
    }

    @Override
    public String getSortGroupKey( @Nonnull TicketVO ticket )
    {
        if( ticket == null )
        {
            return "";
        }
        String value = definition.getDisplayValue( ticket );
        if( value == null || value.trim().isEmpty() )
        {
            return "";
        }
        // Leading spaces are trimmed first, so " 7 apples" starts with '7' and lands in "#".
        char first = value.trim().charAt( 0 );
        if( !Character.isLetter( first ) )
        {
            return OTHER;
        }
        // Upper-casing uses the client's locale when the thread has one, else the root locale, so
        // "ä" becomes "Ä".
        Locale locale = ClientLocale.getThreadLocale();
        return String.valueOf( first ).toUpperCase( locale == null ? Locale.ROOT : locale );
    }

    @Override
    public SortGroup getSortGroupForKey( String sortGroupKey )
    {
        if( sortGroupKey == null || sortGroupKey.isEmpty() )
        {
            return new SortGroup( Tickets.MSG.getMsg( "value.unset" ) );
        }
        return new SortGroup( sortGroupKey );
    }
}
