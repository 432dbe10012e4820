package com.inet.helpdesk.dialogs.orderdata.dispatch;

import com.inet.helpdesk.core.TicketSelectionChangeEvent;
import com.inet.helpdesk.dialogs.orderdata.model.UserModelWithPermission;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.DefaultTicketSelectionChangeListener;

/**
 * Manager for different cases in order processing.
 *
 * @see OrderProcessingOptions usage
 */
public class TicketDispatchingRules extends DefaultTicketSelectionChangeListener
{

    /**
     * The session owner goes to the base listener unchanged.
     */
    public TicketDispatchingRules( UserModelWithPermission sessionOwner )
    {
        super( sessionOwner );
    }

    /**
     * These two overrides are empty, so the base implementations for these events do not run for
     * dispatching.
     */
    @Override
    public void ticketConfigComplete( TicketSelectionChangeEvent evt )
    {
        // nothing to do here
    }

    @Override
    public void ticketChanged( TicketSelectionChangeEvent evt )
    {
        // nothing to do here
    }

}
