// Stand-in for the platform's drive file content feature, written from the program's calls; not the maker's code.
package com.inet.drive.api.feature;

import java.io.IOException;
import java.io.InputStream;

/**
 * The content of a file of the drive.
 */
public interface Content {

    /**
     * @return the content; the caller closes it
     * @throws IOException if it can't be read
     */
    InputStream getInputStream() throws IOException;

    /**
     * @return the size in bytes
     */
    long getSize();

    /**
     * Replaces the content.
     * @param in the new content
     * @param comment a comment for the history, may be null
     * @throws IOException if it can't be written
     */
    void setInputStream( InputStream in, String comment ) throws IOException;
}
