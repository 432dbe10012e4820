package com.inet.helpdesk.core;

/**
 * Listener for changing the selected ticket for the ticket view.
 *
 */
public interface TicketSelectionChangeListener {

    /**
     * Called, if the selection is changed.
     * @param event the event.
     */
    public void ticketChanged(TicketSelectionChangeEvent event);

    /**
     * Called, if the configuration of the component is complete.
     * @param event the event.
     */
    public void ticketConfigComplete(TicketSelectionChangeEvent event);

    /**
     * Return true, if the listener needs more time for preparing the change to a new entry.
     * @return new entry ready or not
     */
    public default boolean stillLoading()
    {
        // By default the listener is ready at once. Override this to return true while the switch
        // to a new entry is still being prepared.
        return false;
    }

}
