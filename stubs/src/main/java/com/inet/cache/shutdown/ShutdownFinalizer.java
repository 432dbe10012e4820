// Stand-in for the platform's work at server shutdown, written from the program's calls; not the maker's code.
package com.inet.cache.shutdown;

/**
 * Work that runs when the server shuts down.
 */
public interface ShutdownFinalizer {

    /**
     * Runs at shutdown.
     */
    void onShutdown();

    /**
     * @return the position at shutdown: lower values run first
     */
    default int order() {
        return 0;
    }
}
