// Stand-in for the platform's look-and-feel font sets, written from the program's calls; not the maker's code.
package com.inet.looks;

import javax.swing.plaf.FontUIResource;

/**
 * Font sets.
 */
public final class FontSets {

    private FontSets() {
    }

    /**
     * The logical fonts of the look and feel, scaled by a factor.
     */
    public static class LogicalFontSet implements FontSet {

        private final double scale;

        /**
         * @param scale the factor of the font sizes, 1.0 keeps them
         */
        public LogicalFontSet( double scale ) {
            this.scale = scale;
        }

        @Override
        public FontUIResource adapt( FontUIResource font ) {
            return new FontUIResource( font.deriveFont( (float)( font.getSize2D() * scale ) ) );
        }
    }
}
