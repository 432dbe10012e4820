// Stand-in for the platform's file of a plugin, written from the program's calls; not the maker's code.
package com.inet.plugin.fs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file of a plugin.
 */
public class ResourceFile {

    private final File file;

    /**
     * Creates a resource of a file.
     * @param file the file
     */
    public ResourceFile( File file ) {
        this.file = file;
    }

    /**
     * @return the name of the file
     */
    public String getName() {
        return file.getName();
    }

    /**
     * @return the length of the file
     */
    public long length() {
        return file.length();
    }

    /**
     * @return the time of the last change
     */
    public long lastModified() {
        return file.lastModified();
    }

    /**
     * @return a new stream of the content
     * @throws IOException if it can't be read
     */
    public InputStream getInputStream() throws IOException {
        return new FileInputStream( file );
    }

    /**
     * @return the file as a zip archive
     * @throws IOException if it is no archive
     */
    public ArchiveFile createArchiveFile() throws IOException {
        return new ArchiveFile( file );
    }
}
