package com.inet.helpdesk.dialogs.orderdata.ticketlist;

import com.inet.helpdesk.core.TicketSelectionChangeListener;
import com.inet.helpdesk.dialogs.orderdata.OrderProcessingOptions;

/**
 * Extension {@link TicketSelectionChangeListener} for a abstract mixed processing of shared behaviour due to a change of
 * ticket selection
 * 
 */
public interface DefaultTicketSelectionChangeListener extends TicketSelectionChangeListener {

    /**
     * sets the replacement for the ticket specific data handler 
     * 
     * @param dataHandler
     */
    public void setTicketDataChangeHandler(OrderProcessingOptions dataHandler);
}
