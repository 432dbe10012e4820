// Stand-in for the platform's report repository, written from the program's calls; not the maker's code.
package com.inet.report.repository;

import java.io.File;

/**
 * A file of the report repository under the older package name.
 */
public class CCResource extends com.inet.repository.CCResource {

    CCResource( File file, String relativePath ) {
        super( file, relativePath );
    }
}
