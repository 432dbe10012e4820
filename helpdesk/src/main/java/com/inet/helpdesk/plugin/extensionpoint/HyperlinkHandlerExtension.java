package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * A handler of the hyperlinks that the client shows.
 */
public class HyperlinkHandlerExtension extends AbstractExtension {

    private static final long serialVersionUID = 1L;

    private final String      extensionClass;

    /**
     * @param extensionID the id of the extension
     * @param extensionClass the name of the class of the handler
     */
    public HyperlinkHandlerExtension( String extensionID, String extensionClass ) {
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
