package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;

/**
 * Listeners that update the plugin fields of the dispatch dialog when its data changes.
 */
public class TicketDispatchingGUIDataUpdateExtension extends CreateInstanceExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param className the name of the class that the client creates
     */
    public TicketDispatchingGUIDataUpdateExtension( String extensionID, String className ) {
        super( extensionID, className );
    }
}
