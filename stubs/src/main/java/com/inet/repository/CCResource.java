// Stand-in for the platform's report repository, written from the program's calls; not the maker's code.
package com.inet.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file of the report repository.
 */
public class CCResource {

    private final File file;

    private final String relativePath;

    protected CCResource( File file, String relativePath ) {
        this.file = file;
        this.relativePath = relativePath;
    }

    /**
     * @return the name
     */
    public String getName() {
        return file.getName();
    }

    /**
     * @return the path below the root of the repository, with "/"
     */
    public String getRelativePath() {
        return relativePath;
    }

    /**
     * @return true if the file is a report that can be run
     */
    public boolean isExecutable() {
        return file.isFile() && file.canRead();
    }

    /**
     * @param checkPermissions true if the permissions of the current user are checked
     * @return the content
     * @throws IOException if it can't be read
     */
    public InputStream getDataStream( boolean checkPermissions ) throws IOException {
        return new FileInputStream( file );
    }
}
