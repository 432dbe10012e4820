// Stand-in for the platform's umlaut helpers, written from the program's calls; not the maker's code.
package com.inet.search.utils;

import java.text.Normalizer;

/**
 * Helpers for text with umlauts and accents.
 */
public class UmlautsUtils {

    /**
     * Writes German umlauts and sharp s as two letters, for example "ä" as "ae".
     * @param text the text
     * @return the text without umlauts
     */
    public static String replaceUmlauts( String text ) {
        return text.replace( "ä", "ae" ).replace( "ö", "oe" ).replace( "ü", "ue" ).replace( "Ä", "Ae" ).replace( "Ö", "Oe" )
                   .replace( "Ü", "Ue" ).replace( "ß", "ss" );
    }

    /**
     * Drops accents and other combining marks, for example "é" becomes "e".
     * @param text the text
     * @return the text with base letters only
     */
    public static String flattenToAscii( String text ) {
        return Normalizer.normalize( text, Normalizer.Form.NFD ).replaceAll( "\\p{M}", "" );
    }
}
