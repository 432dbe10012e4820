package com.inet.helpdesk.plugin.extensionpoint.filter;

/**
 * Selects some of the extensions of an extension point.
 * @param <T> the type of the extensions
 */
public interface ExtensionFilter<T> {

    /**
     * @param extension an extension of the point
     * @return true if the extension is to be used
     */
    boolean accept( T extension );
}
