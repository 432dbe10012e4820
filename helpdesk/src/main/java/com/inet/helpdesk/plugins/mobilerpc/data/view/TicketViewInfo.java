/*
 * Builds a snapshot of a server-side ticket view and its sub-views for JSON exchange. The public
 * constructor copies the id, name, total and unread counts, category key and icon key from a
 * TicketViewState. It then walks the state's children recursively, building one TicketViewInfo per
 * child and setting that child's parentId to this view's id. Top-level views keep parentId null.
 * equals and hashCode use only the copied scalar fields.
 */
package com.inet.helpdesk.plugins.mobilerpc.data.view;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketview.TicketViewState;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * hold view data for an JSON exchange
 *
 */
@JsonData
public class TicketViewInfo
{
    private String          ticketViewId;

    private String          displayName;

    private int             numberOfTickets;

    private int             numberOfUnreadTickets;

    private String          parentId;

    private String          groupKey;

    private String          iconKey;

    /**
     * The initializer runs for both constructors, so the public constructor can add sub-views
     * without creating the list first.
     */
    private List<TicketViewInfo> ticketViews = new ArrayList<>();

    
    /**
     * create a new view data
     */
    private TicketViewInfo()
    {
        // for GSON
    }
    
    /**
     * Create a new view from a server side view state.
     * @param ticketViewState the source state
     */
    public TicketViewInfo( TicketViewState ticketViewState )
    {
        this.ticketViewId = ticketViewState.getID();
        this.displayName = ticketViewState.getDisplayName();
        this.numberOfTickets = ticketViewState.getTotalTicketCount();
        this.numberOfUnreadTickets = ticketViewState.getUnreadTicketCount();
        // The state must have a category, because getCategory() is dereferenced without a null
        // check.
        this.groupKey = ticketViewState.getCategory().getKey();
        this.iconKey = ticketViewState.getIconKey();
        // Iterating the state yields its sub-states, and each recursive call builds the whole
        // subtree below one sub-state before it is attached.
        for( TicketViewState subState : ticketViewState )
        {
            TicketViewInfo subView = new TicketViewInfo( subState );
            // Set after the child's constructor returns, so the grandchildren already carry the
            // child's id as their parentId.
            subView.parentId = this.ticketViewId;
            this.ticketViews.add( subView );
        }
    }

    /**
     * @return the ticketViewId
     */
    public String getTicketViewId()
    {
        return ticketViewId;
    }

    /**
     * Get tha ticket view parent.
     * set for subviews
     * @return the parentId
     */
    public String getParentId()
    {
        return parentId;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * @return the numberOfTickets
     */
    public int getNumberOfTickets()
    {
        return numberOfTickets;
    }

    /**
     * @return the numberOfUnreadTickets
     */
    public int getNumberOfUnreadTickets()
    {
        return numberOfUnreadTickets;
    }

    /**
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + numberOfTickets;
        result = prime * result + numberOfUnreadTickets;
        // ticketViewId, iconKey and groupKey are hashed without null checks and must be non-null,
        // while displayName is null-tolerant. With counts 3 and 1, the value before the strings is
        // 31*(31*1+3)+1 = 1055.
        result = prime * result + ticketViewId.hashCode();
        result = prime * result + iconKey.hashCode();
        result = prime * result + groupKey.hashCode();
        result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
        return result;
    }

    /**
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        TicketViewInfo other = (TicketViewInfo)obj;
        // Compares the same six fields hashCode uses, so equal objects hash alike. parentId and
        // the sub-view list are ignored, so views with different children can be equal.
        if( !Objects.equals( groupKey, other.groupKey ) )
        {
            return false;
        }
        if( numberOfTickets != other.numberOfTickets )
        {
            return false;
        }
        if( numberOfUnreadTickets != other.numberOfUnreadTickets )
        {
            return false;
        }
        if( !Objects.equals( ticketViewId, other.ticketViewId ) )
        {
            return false;
        }
        if( !Objects.equals( iconKey, other.iconKey ) )
        {
            return false;
        }
        if( !Objects.equals( displayName, other.displayName ) )
        {
            return false;
        }
        return true;
    }

    /**
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Leaves out the keys, parentId and sub-views.
        return "TicketViewInfo [ticketViewId=" + ticketViewId + ", displayName=" + displayName + ", numberOfTickets="
               + numberOfTickets + ", numberOfUnreadTickets=" + numberOfUnreadTickets + "]";
    }

}
