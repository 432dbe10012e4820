// Stand-in for the platform's report repository, written from the program's calls; not the maker's code.
package com.inet.repository.virtual;

import java.io.File;

import com.inet.repository.CCFolder;

/**
 * A folder of the report repository that is not in the file system (e.g. the users' home folders).
 */
public class VirtualFolder extends CCFolder {

    /**
     * @param dir the folder it shows
     * @param relativePath its path below the root of the repository
     */
    protected VirtualFolder( File dir, String relativePath ) {
        super( dir, relativePath );
    }
}
