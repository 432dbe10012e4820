// Stand-in for the platform's file helpers, written from the program's calls; not the maker's code.
package com.inet.lib.util;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * File helpers on paths.
 */
public class FileHelper {

    /**
     * Copies a file; the parent folders of the target are created.
     * @param source the file
     * @param target the copy
     * @param options the copy options
     * @throws IOException if copying fails
     */
    public static void copyFile( Path source, Path target, CopyOption... options ) throws IOException {
        createParent( target );
        Files.copy( source, target, options );
    }

    /**
     * Moves a file; the parent folders of the target are created.
     * @param source the file
     * @param target the new place
     * @param options the copy options
     * @throws IOException if moving fails
     */
    public static void moveFile( Path source, Path target, CopyOption... options ) throws IOException {
        createParent( target );
        Files.move( source, target, options );
    }

    /**
     * Copies a directory with its content. Existing files are replaced.
     * @param source the directory
     * @param target the copy
     * @throws IOException if copying fails
     */
    public static void copyDirectory( Path source, Path target ) throws IOException {
        IOFunctions.copyDirectory( source, target );
    }

    /**
     * Deletes a file if it exists.
     * @param file the file
     * @return true if it was deleted
     * @throws IOException if it can't be deleted
     */
    public static boolean deleteFileIfExists( Path file ) throws IOException {
        return Files.deleteIfExists( file );
    }

    private static void createParent( Path target ) throws IOException {
        Path parent = target.toAbsolutePath().getParent();
        if( parent != null ) {
            Files.createDirectories( parent );
        }
    }
}
