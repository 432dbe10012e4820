// Stand-in for the platform's paste handler of the HTML editor, written from the program's calls; not the maker's code.
package com.inet.html.handler;

import java.io.File;
import java.util.List;

/**
 * Takes files that the user pastes into the editor.
 */
public interface PasteFileHandler {

    /**
     * @param files the pasted files
     * @return true if the files were taken
     */
    boolean pasteFiles( List<File> files );
}
