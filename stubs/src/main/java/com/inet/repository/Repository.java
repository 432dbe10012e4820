// Stand-in for the platform's report repository, written from the program's calls; not the maker's code.
package com.inet.repository;

import java.io.File;
import java.net.URI;

/**
 * A report repository: a folder of the file system.
 */
public class Repository {

    private final URI location;

    protected Repository( URI location ) {
        this.location = location;
    }

    /**
     * @return the location
     */
    public URI getLocation() {
        return location;
    }

    /**
     * @return the root folder
     */
    public CCFolder getRoot() {
        return new CCFolder( new File( location ), "" );
    }

    /**
     * Starts the search index of the repository; the stand-in has none.
     */
    public void startIndexer() {
        // no search index
    }
}
