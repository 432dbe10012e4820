// Stand-in for the platform's text view of the HTML editor, written from the program's calls; not the maker's code.
package com.inet.html.views;

import javax.swing.text.Element;
import javax.swing.text.LabelView;

/**
 * Shows the text content of an element.
 */
public class ContentView extends LabelView {

    /**
     * @param elem the element
     */
    public ContentView( Element elem ) {
        super( elem );
    }
}
