package com.inet.helpdesk.plugin.extensionpoint;

/**
 * A listener that may veto a change of a ticket value in the ticket overview.
 */
public class TicketOverviewVetoableChangeListenerExtension extends TicketVetoableChangeListenerExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param listenerClass the name of the class of the listener
     */
    public TicketOverviewVetoableChangeListenerExtension( String extensionID, String listenerClass ) {
        super( extensionID, listenerClass );
    }
}
