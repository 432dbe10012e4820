package com.inet.helpdesk.plugins.mobilerpc.data.view;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketview.TicketViewCategory;

import java.util.Objects;

/**
 * hold view group data for an JSON exchange; a view refers to its group by {@link TicketViewInfo}'s groupKey
 */
@JsonData
public class TicketViewGroupInfo
{
    private String key;

    private String displayName;

    /**
     * create a new view group
     */
    private TicketViewGroupInfo()
    {
        // for GSON
    }

    /**
     * Create a new view group from a server side view category.
     * @param category the source category
     */
    public TicketViewGroupInfo( TicketViewCategory category )
    {
        this.key = category.getKey();
        this.displayName = category.getDisplayName();
    }

    /**
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName()
    {
        return displayName;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( key, displayName );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null || getClass() != obj.getClass() )
        {
            return false;
        }
        TicketViewGroupInfo other = (TicketViewGroupInfo)obj;
        return Objects.equals( key, other.key ) && Objects.equals( displayName, other.displayName );
    }
}
