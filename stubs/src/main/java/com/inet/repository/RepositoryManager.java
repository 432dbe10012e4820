// Stand-in for the platform's report repository, written from the program's calls; not the maker's code.
package com.inet.repository;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;

/**
 * The report repositories and the active one: unless the program sets another, the folder "reports" of the
 * persistence in the data folder, which is also the root of the drive.
 */
public final class RepositoryManager {

    private static final RepositoryManager INSTANCE = new RepositoryManager();

    private final List<Repository> repositories = new ArrayList<>();

    private Repository active;

    private RepositoryManager() {
    }

    /**
     * @return the manager
     */
    public static RepositoryManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param location a folder
     * @return the repository of the folder
     */
    public synchronized Repository addRepository( URI location ) {
        for( Repository repo : repositories ) {
            if( repo.getLocation().equals( location ) ) {
                return repo;
            }
        }
        Repository repo = new Repository( location );
        repositories.add( repo );
        return repo;
    }

    /**
     * @return the active repository
     */
    public synchronized Repository getActiveRepository() {
        if( active == null ) {
            java.io.File reports = ((FilePersistence)Persistence.getInstance()).getPersistenceFolder().resolve( "reports" ).toFile();
            reports.mkdirs();
            active = addRepository( reports.toURI() );
        }
        return active;
    }

    /**
     * @param repository the active repository, or null
     */
    public synchronized void setActiveRepository( Repository repository ) {
        this.active = repository;
    }

    /**
     * Stores the configuration of the repositories; the stand-in keeps them in memory only.
     */
    public void updateRepositoryConfig() {
        // kept in memory
    }
}
