package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;

/**
 * Providers of the values of the columns that plugins add to the ticket tables of the client.
 */
public class TableColumnValueProviderExtension extends CreateInstanceExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param className the name of the class that the client creates
     */
    public TableColumnValueProviderExtension( String extensionID, String className ) {
        super( extensionID, className );
    }
}
