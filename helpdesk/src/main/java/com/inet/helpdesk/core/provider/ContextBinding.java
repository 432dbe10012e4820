package com.inet.helpdesk.core.provider;

import java.net.URL;

/**
 * Context functionality for the helpdesk.
 * 
 *  
 */
public interface ContextBinding {

    /**
     * Returns the URL of an attachment.
     * @param identifier the identifier of the attachment
     * @return the attachment URL
     */
    URL getAttachmentURL( String identifier );

    /**
     * Open the given URL
     * @param attachmentUrl the URL to open
     */
    void openURL( URL attachmentUrl );

    /**
     * @param params the path and parameters of a JSON RPC request
     * @return the URL of the request on the server
     * @throws java.net.MalformedURLException if the parameters give no valid URL
     */
    URL getJsonURL( String params ) throws java.net.MalformedURLException;
}
