// Stand-in for the platform's location of the hard disk cache, written from the program's calls; not the maker's code.
package com.inet.cache.internal;

import java.io.File;

/**
 * Location of the hard disk cache: the folder {@code helpdesk-cache} in the temp folder.
 */
public class HardDiskExternalDataWriterFactory {

    /**
     * @return the folder of the hard disk cache
     */
    public static File getDefaultDir() {
        return new File( System.getProperty( "java.io.tmpdir" ), "helpdesk-cache" );
    }

    /**
     * @param dir a folder, that need not exist yet
     * @return the usable space of its file system in bytes, or 0 if unknown
     */
    public static long freeSpace( File dir ) {
        for( File f = dir.getAbsoluteFile(); f != null; f = f.getParentFile() ) {
            if( f.exists() ) {
                return f.getUsableSpace();
            }
        }
        return 0;
    }
}
