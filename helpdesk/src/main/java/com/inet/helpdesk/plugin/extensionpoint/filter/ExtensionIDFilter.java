package com.inet.helpdesk.plugin.extensionpoint.filter;

import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * Accepts the extensions with a given id.
 * @param <T> the type of the extensions
 */
public class ExtensionIDFilter<T extends AbstractExtension> implements ExtensionFilter<T> {

    private final String extensionID;

    /**
     * @param extensionID the id of the extensions to accept
     */
    public ExtensionIDFilter( String extensionID ) {
        this.extensionID = extensionID;
    }

    @Override
    public boolean accept( T extension ) {
        return extensionID != null && extensionID.equals( extension.getExtensionID() );
    }
}
