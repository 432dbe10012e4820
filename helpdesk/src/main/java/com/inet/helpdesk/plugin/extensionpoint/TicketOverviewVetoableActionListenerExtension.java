package com.inet.helpdesk.plugin.extensionpoint;

/**
 * A listener that may veto an action on a ticket in the ticket overview.
 */
public class TicketOverviewVetoableActionListenerExtension extends TicketVetoableActionListenerExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param listenerClass the name of the class of the listener
     */
    public TicketOverviewVetoableActionListenerExtension( String extensionID, String listenerClass ) {
        super( extensionID, listenerClass );
    }
}
