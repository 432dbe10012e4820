package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.Hash;

/**
 * This details an request for modifying or deleting an access entry
 */
@JsonData
public class ModifyTicketShareRequestData
{

    /**
     * There is no constructor or setter. The fields get values only from deserialization, and
     * absent ones stay false, false, null and 0.
     */
    private boolean remove;

    private boolean writeAccess;

    private Hash hash;

    private int ticketId;

    /**
     * Returns TicketID
     * 
     * @return the ticketID
     */
    public int getTicketID()
    {
        return ticketId;
    }

    /**
     * Returns the remove boolean
     * 
     * @return the remove boolean
     */
    public boolean isRemove()
    {
        return remove;
    }

    /**
     * Returns write access boolean
     * 
     * @return writeaccess boolean
     */
    public boolean isWriteAccess()
    {
        return writeAccess;
    }

    /**
     * Returns the Hash
     * 
     * @return the hash
     */
    public Hash getHash()
    {
        return hash;
    }

}
