// Stand-in for the platform's search index veto, written from the program's calls; not the maker's code.
package com.inet.search.veto;

import com.inet.plugin.veto.VetoSemaphore;
import com.inet.search.index.IndexSearchEngine;

/**
 * Holds the start of the server back while a search index is filled.
 */
public class SearchIndexVeto {

    private final String name;

    private final VetoSemaphore semaphore;

    private IndexSearchEngine<?> engine;

    /**
     * Creates the veto.
     * @param name the name of the index
     */
    public SearchIndexVeto( String name ) {
        this.name = name;
        this.semaphore = new VetoSemaphore( null );
        semaphore.setStatusMessage( name );
    }

    /**
     * @return the semaphore that ends the veto
     */
    public VetoSemaphore getVetoSemaphore() {
        return semaphore;
    }

    /**
     * The filling of the index starts.
     * @param engine the engine of the index
     */
    public void setStatusToStartingInitOfIndex( IndexSearchEngine<?> engine ) {
        this.engine = engine;
        semaphore.setStatusMessage( name );
        semaphore.setStatusPercentage( 0 );
    }

    /**
     * Reports the progress.
     * @param done the entries done
     * @param count all entries
     */
    public void setProgress( int done, int count ) {
        semaphore.setStatusPercentage( count <= 0 ? 0 : (int)(100L * done / count) );
    }

    /**
     * The index is filled: the veto ends.
     */
    public void setStatusToFinishedInitOfIndex() {
        semaphore.setStatusPercentage( 100 );
        semaphore.complete( null );
    }

    /**
     * The filling failed: the veto ends with an error.
     */
    public void setStatusToFailedInitOfIndex() {
        semaphore.complete( new IllegalStateException( "The search index " + name + " could not be built"
                                                       + (engine == null ? "" : " (" + engine.getName() + ")") ) );
    }
}
