package com.inet.helpdesk.core.control;

import java.net.URL;

import javax.swing.JComponent;

/**
 * Interface that contains methods for URL handling.<br>
 * URL changes can be done, edit can be done with the editor.
 * 
 */
public interface PluginHyperlinkHandler {

    /**
     * Handle an url destination.<br>
     * Return <code>true</code> when the URL was handled. Other default handlers are not processed
     * to handle the URL. <br>
     * Return <code>false</code> to let the standard handling do the work.
     * @param url The url destination
     * @param parent The component for user interactions (if necessary)  
     * @return <code>true</code> when the URL have been handled
     */
    public boolean handleUrl(URL url, JComponent parent);

}
