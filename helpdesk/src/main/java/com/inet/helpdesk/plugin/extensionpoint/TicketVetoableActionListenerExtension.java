package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * A listener that may veto an action on a ticket in a view of the client.
 */
public abstract class TicketVetoableActionListenerExtension extends AbstractExtension {

    private static final long serialVersionUID = 1L;

    private final String      listenerClass;

    /**
     * @param extensionID the id of the extension
     * @param listenerClass the name of the class of the listener
     */
    protected TicketVetoableActionListenerExtension( String extensionID, String listenerClass ) {
        super( extensionID );
        this.listenerClass = listenerClass;
    }

    /**
     * @return the name of the class of the listener
     */
    public String getListenerClass() {
        return listenerClass;
    }
}
