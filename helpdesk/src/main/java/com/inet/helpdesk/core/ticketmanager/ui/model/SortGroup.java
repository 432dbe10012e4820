package com.inet.helpdesk.core.ticketmanager.ui.model;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A group of the ticket list sorted by a column: its display name and, if there is one, the key of its icon.
 * Serialized as JSON for the client.
 */
public class SortGroup
{
    private String  displayName;

    private boolean iconAvailable;

    private String  iconKey;

    /**
     * A group without icon
     * @param displayName the display name
     */
    public SortGroup( String displayName )
    {
        this( displayName, false, null );
    }

    /**
     * @param displayName the display name
     * @param iconAvailable whether the group has an icon
     * @param iconKey the key of the icon, can be null
     */
    public SortGroup( String displayName, boolean iconAvailable, @Nullable String iconKey )
    {
        this.displayName = displayName;
        this.iconAvailable = iconAvailable;
        this.iconKey = iconKey;
    }

    /** @return the display name */
    public String getDisplayName()
    {
        return displayName;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( displayName, Boolean.valueOf( iconAvailable ), iconKey );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( !(obj instanceof SortGroup) )
        {
            return false;
        }
        SortGroup other = (SortGroup)obj;
        return iconAvailable == other.iconAvailable && Objects.equals( displayName, other.displayName ) && Objects.equals( iconKey, other.iconKey );
    }
}
