package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;

/**
 * Listeners that update the plugin fields of the ticket processing dialog when its data changes.
 */
public class TicketProcessingGUIDataUpdateExtension extends CreateInstanceExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param className the name of the class that the client creates
     */
    public TicketProcessingGUIDataUpdateExtension( String extensionID, String className ) {
        super( extensionID, className );
    }
}
