package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;

/**
 * Tabs that a plugin adds to the ticket processing dialog of the client.
 */
public class OrderDataTabExtension extends CreateInstanceExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param className the name of the class that the client creates
     */
    public OrderDataTabExtension( String extensionID, String className ) {
        super( extensionID, className );
    }
}
