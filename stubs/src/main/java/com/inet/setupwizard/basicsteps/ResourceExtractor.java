// Stand-in for the platform's resource extractor of the setup, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Copies class path resources that lie beside the subclass into folders.
 */
public abstract class ResourceExtractor {

    /**
     * Copies a resource into a folder under its own name.
     * @param name the name of the resource, relative to the subclass
     * @param dir the folder
     * @throws IOException if the resource is missing or can't be written
     */
    public void copyResourceToDir( String name, Path dir ) throws IOException {
        int idx = name.lastIndexOf( '/' );
        copyResource( name, dir.resolve( idx < 0 ? name : name.substring( idx + 1 ) ) );
    }

    /**
     * Copies a resource into a file.
     * @param name the name of the resource, relative to the subclass
     * @param target the file
     * @throws IOException if the resource is missing or can't be written
     */
    public void copyResource( String name, Path target ) throws IOException {
        try( InputStream in = getClass().getResourceAsStream( name ) ) {
            if( in == null ) {
                throw new IOException( "Missing resource " + name );
            }
            Files.createDirectories( target.toAbsolutePath().getParent() );
            Files.copy( in, target, StandardCopyOption.REPLACE_EXISTING );
        }
    }
}
