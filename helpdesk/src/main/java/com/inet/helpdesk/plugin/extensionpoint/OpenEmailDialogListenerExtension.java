package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;

/**
 * Listeners that the client calls when it opens the e-mail dialog for a ticket.
 */
public class OpenEmailDialogListenerExtension extends CreateInstanceExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param className the name of the class that the client creates
     */
    public OpenEmailDialogListenerExtension( String extensionID, String className ) {
        super( extensionID, className );
    }
}
