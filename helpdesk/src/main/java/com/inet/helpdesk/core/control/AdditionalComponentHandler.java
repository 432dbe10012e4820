package com.inet.helpdesk.core.control;

import javax.swing.JComponent;

/**
 * Interface for additional panels on the ticket edit panel. The implementation
 * is in the plugin.
 * 
 *
 */
public interface AdditionalComponentHandler {

    /**
     * The component to be added to the display beside the ticket edit panel.
     * 
     * @return JComponent
     */
    public JComponent getComponent();

    /**
     * The key of the currently loaded ticket.
     * 
     * @param key
     *            Integer
     */
    public void setCurrentKey(Integer key);

    /**
     * The text describing the component on the edit panel.
     * 
     * @return String
     */
    public String getDescriptionText();

}
