// Stand-in for the platform's element helper of the HTML editor, written from the program's calls; not the maker's code.
package com.inet.html.utils;

import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;

/**
 * Finds elements of HTML documents.
 */
public class ElementUtils {

    /**
     * @param doc an HTML document
     * @return its body element, or the root element if it has none
     */
    public static Element getBodyElement( Document doc ) {
        Element root = doc.getDefaultRootElement();
        Element body = find( root, HTML.Tag.BODY );
        return body == null ? root : body;
    }

    private static Element find( Element element, HTML.Tag tag ) {
        if( element.getAttributes().getAttribute( StyleConstants.NameAttribute ) == tag ) {
            return element;
        }
        for( int i = 0; i < element.getElementCount(); i++ ) {
            Element found = find( element.getElement( i ), tag );
            if( found != null ) {
                return found;
            }
        }
        return null;
    }
}
