package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;

/**
 * Handlers that take part when the client changes the steps of a ticket.
 */
public class ReaStepEditingExtension extends CreateInstanceExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param className the name of the class that the client creates
     */
    public ReaStepEditingExtension( String extensionID, String className ) {
        super( extensionID, className );
    }
}
