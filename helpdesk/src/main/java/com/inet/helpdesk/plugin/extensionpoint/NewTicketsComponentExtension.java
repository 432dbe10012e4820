package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;

/**
 * Components that a plugin adds to the dialogs that create new tickets in the client.
 */
public class NewTicketsComponentExtension extends CreateInstanceExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param className the name of the class that the client creates
     */
    public NewTicketsComponentExtension( String extensionID, String className ) {
        super( extensionID, className );
    }
}
