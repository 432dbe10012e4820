package com.inet.helpdesk.core.control;

import javax.swing.ImageIcon;

/**
 * Interface to define an object for the implementation in the
 * ActivationButton class.
 *
 *
 */
public interface ActivationButtonSupport {

    /**
     * The Tooltip text for the new Button.
     *
     * @return String
     */
    public String getTooltip();

    /**
     * The Image for the new Button.
     *
     * @return ImageIcon
     */
    public ImageIcon getImage();

    /**
     * The key for the new Button.
     *
     * @return String
     */
    public String getKey();
}
