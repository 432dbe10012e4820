package com.inet.helpdesk.core.ticketmanager;

import java.util.Objects;

import javax.annotation.Nullable;

import com.inet.id.GUID;

/**
 * A slave ticket of a bundle, with the owner and resource of its master ticket. The key of the index of the
 * bundles.
 */
public class SlaveInfo
{
    private final int  aufID;

    private final int  bunID;

    private final GUID ownerID;

    private final GUID resID;

    /**
     * @param aufID the ID of the slave ticket
     * @param bunID the ID of the bundle (its master ticket)
     * @param ownerID the owner of the master ticket, can be null
     * @param resID the resource of the master ticket, can be null
     */
    public SlaveInfo( int aufID, int bunID, @Nullable GUID ownerID, @Nullable GUID resID )
    {
        this.aufID = aufID;
        this.bunID = bunID;
        this.ownerID = ownerID;
        this.resID = resID;
    }

    /** @return the ID of the slave ticket */
    public int getAufID()
    {
        return aufID;
    }

    /** @return the ID of the bundle (its master ticket) */
    public int getBunID()
    {
        return bunID;
    }

    /** @return the owner of the master ticket, can be null */
    public @Nullable GUID getOwnerID()
    {
        return ownerID;
    }

    /** @return the resource of the master ticket, can be null */
    public @Nullable GUID getResID()
    {
        return resID;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( Integer.valueOf( aufID ), Integer.valueOf( bunID ), ownerID, resID );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( !(obj instanceof SlaveInfo) )
        {
            return false;
        }
        SlaveInfo other = (SlaveInfo)obj;
        return aufID == other.aufID && bunID == other.bunID && Objects.equals( ownerID, other.ownerID ) && Objects.equals( resID, other.resID );
    }

    @Override
    public String toString()
    {
        return "SlaveInfo[" + aufID + " in " + bunID + "]";
    }
}
