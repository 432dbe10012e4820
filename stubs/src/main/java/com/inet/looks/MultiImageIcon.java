// Stand-in for the platform's window icon helper, written from the program's calls; not the maker's code.
package com.inet.looks;

import java.awt.Image;
import java.awt.Window;
import java.util.List;

/**
 * Sets the icons of a window in several sizes.
 */
public final class MultiImageIcon {

    private MultiImageIcon() {
    }

    /**
     * @param window the window
     * @param images the icon in several sizes
     */
    public static void setImageIcons( Window window, List<? extends Image> images ) {
        if( window != null && images != null ) {
            window.setIconImages( images );
        }
    }
}
