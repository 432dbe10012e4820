package com.inet.helpdesk.core.provider;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.ImageIcon;

/**
 * local configuration for the ticket view model
 * 
 *  
 */
public interface HelpdeskConfigurationProvider {

    /**
     * @return the main frame of the applet.
     */
    Frame getFrame();

    /**
     * get the image form the local and internal direction
     * @param key name of the image
     * @return the image 
     */
    ImageIcon getImage( String key );

    /**
     * open the dialog and select the applet panel
     * @param panelname panelname is of the optionlayered pane
     * @param parent the parent window
     */
    void openOptionsDialog( String panelname, Window parent );
}
