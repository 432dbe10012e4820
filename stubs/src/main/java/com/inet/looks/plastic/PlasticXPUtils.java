// Stand-in for the platform's look-and-feel utilities, written from the program's calls; not the maker's code.
package com.inet.looks.plastic;

import java.awt.Color;

/**
 * Colour helpers of the look and feel.
 */
public final class PlasticXPUtils {

    private PlasticXPUtils() {
    }

    /**
     * @param color a colour
     * @param alpha the alpha, 0..255
     * @return the colour with the given alpha
     */
    public static Color translucentColor( Color color, int alpha ) {
        return new Color( color.getRed(), color.getGreen(), color.getBlue(), alpha );
    }
}
