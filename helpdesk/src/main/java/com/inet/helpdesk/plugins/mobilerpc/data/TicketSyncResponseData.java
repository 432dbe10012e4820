package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.model.ticket.Ticket;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Response data for TicketSync
 */
@JsonData
public class TicketSyncResponseData
{

    private int maxVersion;

    private int count;

    private int[] visibleTickets;

    private int[] removedTickets;

    /**
     * Null until setChangedTickets is called; the setter keeps the caller's list reference.
     */
    private ArrayList<Ticket> changedTickets;

    /**
     * Stays -1 unless setSearchId is called, so a response built without a server-side search
     * carries -1.
     */
    private int searchId = -1;

    /**
     * Set the id of the current search on server side.
     * @param searchId the id
     */
    public void setSearchId( int searchId )
    {
        this.searchId = searchId;
    }

    /**
     * @return the searchID
     */
    public int getSearchId()
    {
        return searchId;
    }

    /**
     * @return the changedTickets
     */
    public ArrayList<Ticket> getChangedTickets()
    {
        return changedTickets;
    }

    /**
     * @return the count
     */
    public int getCount()
    {
        return count;
    }

    /**
     * @return the maxVersion
     */
    public int getMaxVersion()
    {
        return maxVersion;
    }

    /**
     * @return the removedTickets
     */
    public int[] getRemovedTickets()
    {
        return removedTickets;
    }

    /**
     * @return the visibleTickets
     */
    public int[] getVisibleTickets()
    {
        return visibleTickets;
    }

    /**
     * @param changedTickets the changedTickets to set
     */
    public void setChangedTickets( ArrayList<Ticket> changedTickets )
    {
        this.changedTickets = changedTickets;
    }

    /**
     * @param count the count to set
     */
    public void setCount( int count )
    {
        this.count = count;
    }

    /**
     * @param maxVersion the maxVersion to set
     */
    public void setMaxVersion( int maxVersion )
    {
        this.maxVersion = maxVersion;
    }

    /**
     * @param removedTickets the removedTickets to set
     */
    public void setRemovedTickets( int[] removedTickets )
    {
        this.removedTickets = removedTickets;
    }

    /**
     * @param visibleTickets the visibleTickets to set
     */
    public void setVisibleTickets( int[] visibleTickets )
    {
        this.visibleTickets = visibleTickets;
    }

    /**
     * Returns the fields to write, in the order in which they are written.
     *
     * @return all fields to write in this request response
     */
    public static Field[] getDeclaredFields()
    {
        // The order of the adds is the write order and differs from declaration order, so moving a
        // line changes the output.
        ArrayList<Field> fields = new ArrayList<Field>();
        try
        {
            // Each name must match a declared field exactly. A renamed field throws
            // NoSuchFieldException, which is logged, and the array then holds only the fields
            // added before it. For example, renaming maxVersion leaves two entries.
            fields.add( TicketSyncResponseData.class.getDeclaredField( "visibleTickets" ) );
            fields.add( TicketSyncResponseData.class.getDeclaredField( "removedTickets" ) );
            fields.add( TicketSyncResponseData.class.getDeclaredField( "maxVersion" ) );
            fields.add( TicketSyncResponseData.class.getDeclaredField( "count" ) );
            fields.add( TicketSyncResponseData.class.getDeclaredField( "searchId" ) );
            fields.add( TicketSyncResponseData.class.getDeclaredField( "changedTickets" ) );
        }
        catch( NoSuchFieldException e )
        {
            HDLogger.error( e );
        }
        catch( SecurityException e )
        {
            HDLogger.error( e );
        }
        return fields.toArray( new Field[fields.size()] );
    }
}
