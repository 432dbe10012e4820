// Stand-in for the platform's GUI utilities, written from the program's calls; not the maker's code.
package com.inet.guilib;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;

/**
 * Small helpers for Swing components.
 */
public class GUIUtilities {

    /**
     * Shows the tooltip of the component at once when the mouse enters it.
     * @param comp the component
     */
    public static void registerComponentForInstantTooltip( final JComponent comp ) {
        comp.addMouseListener( new MouseAdapter() {
            private int initialDelay;

            @Override
            public void mouseEntered( MouseEvent e ) {
                initialDelay = ToolTipManager.sharedInstance().getInitialDelay();
                ToolTipManager.sharedInstance().setInitialDelay( 0 );
            }

            @Override
            public void mouseExited( MouseEvent e ) {
                ToolTipManager.sharedInstance().setInitialDelay( initialDelay );
            }
        } );
    }
}
