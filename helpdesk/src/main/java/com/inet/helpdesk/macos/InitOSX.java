package com.inet.helpdesk.macos;

import java.awt.Desktop;

import javax.swing.SwingUtilities;

import com.inet.helpdesk.StartupLogger;

/**
 * Sets up the desktop client on macOS: links of the "helpdesk" scheme that the system hands to the running
 * application are opened by {@link OpenLater}.
 */
public class InitOSX {

    /**
     * @param logger the logger of the start
     */
    public static void init( StartupLogger logger ) {
        System.setProperty( "apple.laf.useScreenMenuBar", "true" );
        if( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported( Desktop.Action.APP_OPEN_URI ) ) {
            Desktop.getDesktop().setOpenURIHandler( event -> SwingUtilities.invokeLater( new OpenLater( event.getURI(), logger ) ) );
        } else {
            logger.debug( "No handler for opened links on this system" );
        }
    }
}
