package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * A listener that the client informs when the selected ticket of a view changes.
 */
public abstract class TicketSelectionChangeListenerExtension extends AbstractExtension {

    private static final long serialVersionUID = 1L;

    private final String      listenerClass;

    /**
     * @param extensionID the id of the extension
     * @param listenerClass the name of the class of the listener
     */
    protected TicketSelectionChangeListenerExtension( String extensionID, String listenerClass ) {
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
