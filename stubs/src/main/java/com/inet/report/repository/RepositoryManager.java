// Stand-in for the platform's report repository, written from the program's calls; not the maker's code.
package com.inet.report.repository;

import java.net.URI;

/**
 * The report repositories under the older package name: it keeps them in {@link com.inet.repository.RepositoryManager},
 * so that both names see the same active repository.
 */
public final class RepositoryManager {

    private static final RepositoryManager INSTANCE = new RepositoryManager();

    private final com.inet.repository.RepositoryManager manager = com.inet.repository.RepositoryManager.getInstance();

    private RepositoryManager() {
    }

    /**
     * @return the manager
     */
    public static RepositoryManager getInstance() {
        return INSTANCE;
    }

    private static Repository of( com.inet.repository.Repository repo ) {
        return repo == null || repo instanceof Repository ? (Repository)repo : new Repository( repo.getLocation() );
    }

    /**
     * @param location a folder
     * @return the repository of the folder
     */
    public Repository addRepository( URI location ) {
        return of( manager.addRepository( location ) );
    }

    /**
     * @return the active repository, or null
     */
    public Repository getActiveRepository() {
        return of( manager.getActiveRepository() );
    }

    /**
     * @param repository the active repository, or null
     */
    public void setActiveRepository( Repository repository ) {
        manager.setActiveRepository( repository );
    }

    /**
     * Stores the configuration of the repositories.
     */
    public void updateRepositoryConfig() {
        manager.updateRepositoryConfig();
    }
}
