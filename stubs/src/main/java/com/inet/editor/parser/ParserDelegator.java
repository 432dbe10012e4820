// Stand-in for the platform's HTML parser delegator, written from the program's calls; not the maker's code.
package com.inet.editor.parser;

import java.io.IOException;

import javax.swing.text.html.parser.DTD;

/**
 * The HTML parser of the editor: the one of Swing.
 */
public class ParserDelegator extends javax.swing.text.html.parser.ParserDelegator {

    private static final long serialVersionUID = 1L;

    /** the HTML DTD that Swing's parser loads */
    public static final DTD DEFAULT_DTD = loadDtd();

    private static DTD loadDtd() {
        // creating a Swing delegator loads its default DTD "html32"
        new javax.swing.text.html.parser.ParserDelegator();
        try {
            return DTD.getDTD( "html32" );
        } catch( IOException e ) {
            throw new IllegalStateException( e );
        }
    }
}
