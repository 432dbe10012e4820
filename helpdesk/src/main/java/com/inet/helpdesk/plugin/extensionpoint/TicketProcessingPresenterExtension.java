package com.inet.helpdesk.plugin.extensionpoint;

/**
 * A listener that the client informs when the selected ticket of the ticket processing view changes.
 */
public class TicketProcessingPresenterExtension extends TicketSelectionChangeListenerExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param listenerClass the name of the class of the listener
     */
    public TicketProcessingPresenterExtension( String extensionID, String listenerClass ) {
        super( extensionID, listenerClass );
    }
}
