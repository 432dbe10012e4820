// Stand-in for the platform's file based persistence, written from the program's calls; not the maker's code.
package com.inet.persistence.file;

import java.nio.file.Path;

import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

/**
 * Persistence that keeps each entry as a file (or folder) under a root folder.
 */
public class FilePersistence extends Persistence {

    private final Path folder;

    /**
     * Creates the persistence on the given folder.
     * @param folder the root folder; created when the first entry is written
     */
    public FilePersistence( Path folder ) {
        this.folder = folder.toAbsolutePath().normalize();
    }

    /**
     * Returns the root folder of the entries.
     * @return the folder
     */
    public Path getPersistenceFolder() {
        return folder;
    }

    @Override
    public PersistenceEntry resolve( String path ) {
        return new PersistenceEntry( folder, "" ).resolve( path );
    }
}
