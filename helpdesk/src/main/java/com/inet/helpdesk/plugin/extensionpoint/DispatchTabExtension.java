package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;

/**
 * Tabs that a plugin adds to the dispatch dialog of the client.
 */
public class DispatchTabExtension extends CreateInstanceExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param className the name of the class that the client creates
     */
    public DispatchTabExtension( String extensionID, String className ) {
        super( extensionID, className );
    }
}
