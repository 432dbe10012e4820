package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;

/**
 * Handlers of the images embedded in auto texts, created by the auto text dialog of the client.
 */
public class AutoTextEmbeddedImagesExtension extends CreateInstanceExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param className the name of the class that the client creates
     */
    public AutoTextEmbeddedImagesExtension( String extensionID, String className ) {
        super( extensionID, className );
    }
}
