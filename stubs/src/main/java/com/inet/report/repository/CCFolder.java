// Stand-in for the platform's report repository, written from the program's calls; not the maker's code.
package com.inet.report.repository;

import java.io.File;
import java.io.IOException;

/**
 * A folder of the report repository under the older package name; its sub folders and files have the older types.
 */
public class CCFolder extends com.inet.repository.CCFolder {

    CCFolder( File dir, String relativePath ) {
        super( dir, relativePath );
    }

    @Override
    protected CCFolder newFolder( File dir, String relativePath ) {
        return new CCFolder( dir, relativePath );
    }

    @Override
    protected CCResource newResource( File file, String relativePath ) {
        return new CCResource( file, relativePath );
    }

    @Override
    public CCFolder getFolder( String name ) {
        return (CCFolder)super.getFolder( name );
    }

    @Override
    public CCResource getResource( String name ) {
        return (CCResource)super.getResource( name );
    }

    @Override
    public CCFolder createFolder( String name ) throws IOException {
        return (CCFolder)super.createFolder( name );
    }
}
