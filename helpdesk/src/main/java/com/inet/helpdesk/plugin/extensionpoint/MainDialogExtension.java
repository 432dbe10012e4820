package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;

/**
 * Dialogs that a plugin adds as tabs of the main window of the client.
 */
public class MainDialogExtension extends CreateInstanceExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param className the name of the class that the client creates
     */
    public MainDialogExtension( String extensionID, String className ) {
        super( extensionID, className );
    }
}
