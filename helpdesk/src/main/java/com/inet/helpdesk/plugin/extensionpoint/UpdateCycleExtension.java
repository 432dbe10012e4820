package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * A handler that takes part in the update cycle in which the client asks the server for changes.
 */
public class UpdateCycleExtension extends AbstractExtension {

    private static final long serialVersionUID = 1L;

    private final String      extensionClass;

    /**
     * @param extensionID the id of the extension
     * @param extensionClass the name of the class of the handler
     */
    public UpdateCycleExtension( String extensionID, String extensionClass ) {
        super( extensionID );
        this.extensionClass = extensionClass;
    }

    /**
     * @return the name of the class of the handler
     */
    public String getExtensionClass() {
        return extensionClass;
    }
}
