// Stand-in for the platform's persistence (stored entries of the program), written from the program's calls; not the maker's code.
package com.inet.persistence;

import java.nio.file.Path;
import java.nio.file.Paths;

import com.inet.persistence.file.FilePersistence;

/**
 * The store of the program's entries. This stand-in keeps every entry as a file under the data folder (the system
 * property {@code helpdesk.datadir}, else {@code ~/.helpdesk}), in its sub folder {@code persistence}.
 */
public abstract class Persistence {

    private static volatile Persistence instance;

    /**
     * Returns the persistence of the server.
     * @return the instance, never null
     */
    public static Persistence getInstance() {
        Persistence p = instance;
        if( p == null ) {
            synchronized( Persistence.class ) {
                p = instance;
                if( p == null ) {
                    instance = p = new FilePersistence( getDataFolder().resolve( "persistence" ) );
                }
            }
        }
        return p;
    }

    /**
     * Returns the persistence that may also be used in recovery mode; here the same store.
     * @return the instance, never null
     */
    public static Persistence getRecoveryEnabledInstance() {
        return getInstance();
    }

    /**
     * Forgets the current instance, so that the next call reads the data folder again.
     */
    public static void reset() {
        synchronized( Persistence.class ) {
            instance = null;
        }
    }

    /**
     * Returns the data folder of the program.
     * @return the folder
     */
    public static Path getDataFolder() {
        String dir = System.getProperty( "helpdesk.datadir" );
        if( dir == null || dir.isEmpty() ) {
            return Paths.get( System.getProperty( "user.home" ), ".helpdesk" );
        }
        return Paths.get( dir );
    }

    /**
     * Returns the entry at the given path, which is '/'-separated and relative to the root.
     * @param path the path
     * @return the entry, which need not exist
     */
    public abstract PersistenceEntry resolve( String path );
}
