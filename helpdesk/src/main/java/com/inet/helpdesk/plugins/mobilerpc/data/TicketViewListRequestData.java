package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * list all available views
 *
 */
public class TicketViewListRequestData extends AbstractRequestData
{
    
    
    /**
     * create a new instance
     */
    public TicketViewListRequestData()
    {
        
    }
}
