// Stand-in for the platform's image view of the HTML editor, written from the program's calls; not the maker's code.
package com.inet.html.views;

import javax.swing.text.Element;

/**
 * Shows an image element.
 */
public class ImageView extends javax.swing.text.html.ImageView {

    /**
     * @param elem the element
     */
    public ImageView( Element elem ) {
        super( elem );
    }
}
