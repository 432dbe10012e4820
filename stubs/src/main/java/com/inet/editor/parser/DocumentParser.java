// Stand-in for the platform's HTML document parser, written from the program's calls; not the maker's code.
package com.inet.editor.parser;

import javax.swing.text.html.parser.DTD;

/**
 * The HTML document parser of the editor: the one of Swing.
 */
public class DocumentParser extends javax.swing.text.html.parser.DocumentParser {

    /**
     * @param dtd the DTD, e.g. {@link ParserDelegator#DEFAULT_DTD}
     */
    public DocumentParser( DTD dtd ) {
        super( dtd );
    }
}
