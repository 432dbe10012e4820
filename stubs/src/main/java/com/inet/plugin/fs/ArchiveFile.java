// Stand-in for the platform's archive file of a plugin, written from the program's calls; not the maker's code.
package com.inet.plugin.fs;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * A zip archive of a plugin.
 */
public class ArchiveFile extends ZipFile {

    /**
     * Opens the archive.
     * @param file the file
     * @throws IOException if it is no archive
     */
    public ArchiveFile( File file ) throws IOException {
        super( file );
    }
}
