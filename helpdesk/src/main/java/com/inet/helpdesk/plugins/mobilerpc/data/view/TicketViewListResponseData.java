package com.inet.helpdesk.plugins.mobilerpc.data.view;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * hold view data for an JSON exchange
 *
 */
@JsonData
public class TicketViewListResponseData
{
    /**
     * Both lists are kept as passed. Sub-views travel nested inside each entry's own ticketViews
     * list.
     */
    private List<TicketViewInfo>        ticketViews;

    private List<TicketViewGroupInfo>   ticketViewGroups;

    /**
     * There is no getter, so this value leaves only through JSON serialization; it is 0 when Gson
     * builds this without the field.
     */
    private long lastChange;
    
    
    /**
     * create a new view
     */
    private TicketViewListResponseData()
    {
        // for GSON
    }
    
    /**
     * create ticket view list from data
     * @param ticketViews a list for all views
     * @param ticketViewGroups a list of all view groups
     * @param lastChange the last ticket view change
     */
    public TicketViewListResponseData( List<TicketViewInfo> ticketViews,
                                       List<TicketViewGroupInfo> ticketViewGroups,
                                       long lastChange )
    {
        this.ticketViews = ticketViews;
        this.ticketViewGroups = ticketViewGroups;
        this.lastChange = lastChange;
    }

    /**
     * @return the ticketViews
     */
    public List<TicketViewInfo> getTicketViews()
    {
        return ticketViews;
    }

    /**
     * @return the ticketViewGroups
     */
    public List<TicketViewGroupInfo> getTicketViewGroups()
    {
        return ticketViewGroups;
    }

}
