package com.inet.helpdesk.plugin.extensionpoint;

/**
 * A listener that may veto an action on a ticket in the dispatch view.
 */
public class TicketDispatchingVetoableActionListenerExtension extends TicketVetoableActionListenerExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param listenerClass the name of the class of the listener
     */
    public TicketDispatchingVetoableActionListenerExtension( String extensionID, String listenerClass ) {
        super( extensionID, listenerClass );
    }
}
