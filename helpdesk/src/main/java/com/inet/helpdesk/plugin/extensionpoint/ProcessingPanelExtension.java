package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;

/**
 * Panels that a plugin adds to the editing area of the ticket processing dialog of the client.
 */
public class ProcessingPanelExtension extends CreateInstanceExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param className the name of the class that the client creates
     */
    public ProcessingPanelExtension( String extensionID, String className ) {
        super( extensionID, className );
    }
}
