// Stand-in for the platform's maintenance cache extension, written from the program's calls; not the maker's code.
package com.inet.maintenance.api.cache;

/**
 * A cache that the maintenance application shows and lets the administrator rebuild.
 */
public interface MaintenanceCacheExtension {

    /**
     * @return the action that rebuilds the cache
     */
    MaintenanceCacheAction getCacheAction();

    /**
     * @return the title
     */
    String getTitle();

    /**
     * @return the description
     */
    String getDescription();

    /**
     * @return the current state as text
     */
    String getDetailsMessage();

    /**
     * @return a link to more details, or null
     */
    String getDetailsLink();

    /**
     * @return true while the state changes and should be read again
     */
    boolean getNeedsPolling();

    /**
     * @return the progress in percent, -1 if nothing runs
     */
    int getProgress();
}
