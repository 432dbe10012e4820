// Stand-in for the platform's CSS attributes of the HTML editor, written from the program's calls; not the maker's code.
package com.inet.html.css;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * CSS attributes of the HTML editor and setters for font styles.
 */
public class CSS {

    /**
     * A CSS property.
     */
    public static final class Attribute {

        /** The CSS property "position". */
        public static final Attribute POSITION = new Attribute( "position" );

        private final String name;

        private Attribute( String name ) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * @param attributes the attributes to change
     * @param bold true for bold
     */
    public static void setFontWeight( MutableAttributeSet attributes, boolean bold ) {
        StyleConstants.setBold( attributes, bold );
    }

    /**
     * @param attributes the attributes to change
     * @param size the size in points
     */
    public static void setFontSize( MutableAttributeSet attributes, int size ) {
        StyleConstants.setFontSize( attributes, size );
    }

    /**
     * @param attributes the attributes to change
     * @param family the font family
     */
    public static void setFontFamily( MutableAttributeSet attributes, String family ) {
        StyleConstants.setFontFamily( attributes, family );
    }
}
