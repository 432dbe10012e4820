package com.inet.helpdesk.core.ticketview;

import com.inet.annotations.JsonData;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * DTO to set the visibility of a TicketView
 */
@JsonData
public class TicketViewVisibility
{

    private String id;

    private boolean visible;

    /**
     * Fields are filled reflectively on JSON import, so the null check of the public constructor
     * does not apply on that path.
     */
    private TicketViewVisibility()
    {
        // needed for Json import
    }

    /**
     * @param id the id of a view that should be hidden or restored
     * @param visible the value for visible or hidden
     */
    public TicketViewVisibility( @Nonnull String id, boolean visible )
    {
        // Rejects a null id.
        Objects.requireNonNull( id );
        this.id = id;
        this.visible = visible;
    }

    /**
     * @return the id of the TicketView that should be hidden or restored
     */
    public @Nonnull String getId()
    {
        return id;
    }

    /**
     * @return the visibility
     */
    public boolean isVisible()
    {
        return visible;
    }

}
