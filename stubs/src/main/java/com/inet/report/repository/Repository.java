// Stand-in for the platform's report repository, written from the program's calls; not the maker's code.
package com.inet.report.repository;

import java.io.File;
import java.net.URI;

/**
 * A report repository under the older package name: the same repository as {@link com.inet.repository.Repository}.
 */
public class Repository extends com.inet.repository.Repository {

    Repository( URI location ) {
        super( location );
    }

    @Override
    public CCFolder getRoot() {
        return new CCFolder( new File( getLocation() ), "" );
    }
}
