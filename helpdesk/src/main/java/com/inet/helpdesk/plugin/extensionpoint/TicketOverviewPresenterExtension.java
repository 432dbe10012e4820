package com.inet.helpdesk.plugin.extensionpoint;

/**
 * A listener that the client informs when the selected ticket of the ticket overview changes.
 */
public class TicketOverviewPresenterExtension extends TicketSelectionChangeListenerExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param listenerClass the name of the class of the listener
     */
    public TicketOverviewPresenterExtension( String extensionID, String listenerClass ) {
        super( extensionID, listenerClass );
    }
}
