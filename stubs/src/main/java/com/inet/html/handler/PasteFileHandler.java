// Stand-in for the platform's paste handler of the HTML editor, written from the program's calls; not the maker's code.
package com.inet.html.handler;

import java.io.File;

import javax.swing.text.Document;

/**
 * Takes files that the user pastes into the editor.
 */
public interface PasteFileHandler {

    /**
     * @param file the pasted file
     * @param doc the document it is pasted into
     * @return true if the file was taken; false to let the editor insert it
     */
    boolean handlePaste( File file, Document doc );
}
