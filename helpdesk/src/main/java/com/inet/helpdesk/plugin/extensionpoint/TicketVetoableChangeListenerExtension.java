package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * A listener that may veto a change of a ticket value in a view of the client.
 */
public abstract class TicketVetoableChangeListenerExtension extends AbstractExtension {

    private static final long serialVersionUID = 1L;

    private final String      listenerClass;

    /**
     * @param extensionID the id of the extension
     * @param listenerClass the name of the class of the listener
     */
    protected TicketVetoableChangeListenerExtension( String extensionID, String listenerClass ) {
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
