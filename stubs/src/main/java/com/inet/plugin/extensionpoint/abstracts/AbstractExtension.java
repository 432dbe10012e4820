// Stand-in for the platform's base of a desktop client extension, written from the program's calls; not the maker's code.
package com.inet.plugin.extensionpoint.abstracts;

import java.io.Serializable;

/**
 * An extension of the desktop client that a server plugin hands to the client. Its class is the extension point.
 */
public abstract class AbstractExtension implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String      extensionID;

    /**
     * @param extensionID the id of the extension
     */
    protected AbstractExtension( String extensionID ) {
        this.extensionID = extensionID;
    }

    /**
     * @return the id of the extension
     */
    public String getExtensionID() {
        return extensionID;
    }
}
