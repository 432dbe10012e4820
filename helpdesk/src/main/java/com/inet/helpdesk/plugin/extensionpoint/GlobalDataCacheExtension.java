package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * A class of which the client creates one instance at start-up that caches the data of a plugin.
 */
public class GlobalDataCacheExtension extends AbstractExtension {

    private static final long serialVersionUID = 1L;

    private final String      singletonClassName;

    /**
     * @param extensionID the id of the extension
     * @param singletonClassName the name of the class of the singleton
     */
    public GlobalDataCacheExtension( String extensionID, String singletonClassName ) {
        super( extensionID );
        this.singletonClassName = singletonClassName;
    }

    /**
     * @return the name of the class of the singleton
     */
    public String getSingletonClassName() {
        return singletonClassName;
    }
}
