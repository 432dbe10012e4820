// Stand-in for the platform's report repository, written from the program's calls; not the maker's code.
package com.inet.repository;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A folder of the report repository, a folder of the file system.
 */
public class CCFolder {

    private final File dir;

    private final String relativePath;

    private final FolderPermissions permissions = new FolderPermissions();

    /**
     * @param dir the folder
     * @param relativePath its path below the root of the repository, "" for the root
     */
    protected CCFolder( File dir, String relativePath ) {
        this.dir = dir;
        this.relativePath = relativePath;
    }

    /**
     * @return the name
     */
    public String getName() {
        return dir.getName();
    }

    /**
     * @return the path below the root of the repository, with "/", "" for the root
     */
    public String getRelativePath() {
        return relativePath;
    }

    /**
     * @return the location in the file system
     */
    public URI getLocation() {
        return dir.toURI();
    }

    /**
     * @return the permissions
     */
    public FolderPermissions getFolderPermissions() {
        return permissions;
    }

    /**
     * @param dir a sub folder
     * @param relativePath its path below the root
     * @return its object
     */
    protected CCFolder newFolder( File dir, String relativePath ) {
        return new CCFolder( dir, relativePath );
    }

    /**
     * @param file a file of the folder
     * @param relativePath its path below the root
     * @return its object
     */
    protected CCResource newResource( File file, String relativePath ) {
        return new CCResource( file, relativePath );
    }

    private String child( String name ) {
        return relativePath.isEmpty() ? name : relativePath + "/" + name;
    }

    /**
     * @return the sub folders, by name
     */
    public List<CCFolder> getFolders() {
        List<CCFolder> list = new ArrayList<>();
        File[] files = dir.listFiles( File::isDirectory );
        if( files != null ) {
            Arrays.sort( files );
            for( File f : files ) {
                list.add( newFolder( f, child( f.getName() ) ) );
            }
        }
        return list;
    }

    /**
     * @return the files, by name
     */
    public List<CCResource> getResources() {
        List<CCResource> list = new ArrayList<>();
        File[] files = dir.listFiles( File::isFile );
        if( files != null ) {
            Arrays.sort( files );
            for( File f : files ) {
                list.add( newResource( f, child( f.getName() ) ) );
            }
        }
        return list;
    }

    /**
     * @param name a name
     * @return the sub folder, or null
     */
    public CCFolder getFolder( String name ) {
        File f = new File( dir, name );
        return f.isDirectory() ? newFolder( f, child( name ) ) : null;
    }

    /**
     * @param name a name
     * @return the file, or null
     */
    public CCResource getResource( String name ) {
        File f = new File( dir, name );
        return f.isFile() ? newResource( f, child( name ) ) : null;
    }

    /**
     * @param name a name
     * @return the new sub folder
     * @throws IOException if it can't be made
     */
    public CCFolder createFolder( String name ) throws IOException {
        File f = new File( dir, name );
        if( !f.isDirectory() && !f.mkdirs() ) {
            throw new IOException( "Cannot create folder " + f );
        }
        return newFolder( f, child( name ) );
    }
}
