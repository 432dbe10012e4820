package com.inet.helpdesk.util;

import com.inet.helpdesk.core.components.SizesAndPositionFunctions;

import inet.HelpDeskClient;

import java.awt.Dimension;
import java.awt.Window;

/**
 * Restores the last sizes of dialogs
 */
public class WindowSizePersist {

    /**
     * minimum size for dialogs
     */
    private static final Dimension DIALOG_MINIMUM_SIZE = new Dimension ( 162, 100 );

	
    /**
     * Reads last dialogs size from options
     * @param instance the HelpDeskClient
     * @param dialog the dialog
     * @param name the name of option for storing dialogs size
     * @return true if a stored size was applied
     */
    public static boolean getLastDialogsSize(HelpDeskClient instance, Window dialog, String name) {
        // The size is stored as "width;height" under "SIZE" + name, e.g. "800;600".
        String size = instance.getUserOption ( "SIZE" + name );
        if (size != null) {
            int index = size.indexOf ( ';' );
            // A leading ';' is rejected. A non-numeric part throws NumberFormatException out of
            // this method.
            if (index > 0) {
                int width = Integer.parseInt ( size.substring ( 0, index ) );
                int height = Integer.parseInt ( size.substring ( index + 1 ) );
                Dimension dimScreen = SizesAndPositionFunctions.getScreenSizeWithoutInsets( dialog );
                // Each side is clamped between DIALOG_MINIMUM_SHOW and the screen size without
                // insets; e.g. a width of 5000 on a 1920 screen becomes 1920.
                if( width < UtilFunctions.DIALOG_MINIMUM_SHOW.width) {
                    width = UtilFunctions.DIALOG_MINIMUM_SHOW.width;
                } else if (width > dimScreen.width) {
                    width = dimScreen.width;
                }
                if( height < UtilFunctions.DIALOG_MINIMUM_SHOW.height) { 
                    height = UtilFunctions.DIALOG_MINIMUM_SHOW.height;
                } else if (height > dimScreen.height) {
                    height = dimScreen.height;
                }

                // The minimum size is set only when a stored size is applied, and it is separate
                // from the clamp bound above.
                dialog.setMinimumSize ( DIALOG_MINIMUM_SIZE );
                // set size
                dialog.setSize( new Dimension ( width, height ) );
                return true;
            }
        }
        // With no option or no separator, the dialog keeps its current size.
        return false;
    }

}
