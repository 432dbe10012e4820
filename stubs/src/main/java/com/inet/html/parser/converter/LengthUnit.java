// Stand-in for the platform's CSS length units of the HTML editor, written from the program's calls; not the maker's code.
package com.inet.html.parser.converter;

/**
 * Converts CSS lengths.
 */
public class LengthUnit {

    /**
     * @param pt a length in points
     * @return the length in pixels at 96 dpi
     */
    public static float getPXforPT( float pt ) {
        return pt * 96f / 72f;
    }
}
