package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;

/**
 * Controllers that replace the panel of a data field in the client.
 */
public class DbFieldValueReplacementExtension extends CreateInstanceExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param className the name of the class that the client creates
     */
    public DbFieldValueReplacementExtension( String extensionID, String className ) {
        super( extensionID, className );
    }
}
