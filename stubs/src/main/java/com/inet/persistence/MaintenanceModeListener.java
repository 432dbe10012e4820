// Stand-in for the platform's maintenance mode listener, written from the program's calls; not the maker's code.
package com.inet.persistence;

/**
 * Told when the server enters the maintenance mode.
 */
public interface MaintenanceModeListener {

    /**
     * The maintenance mode starts: stop what runs in normal operation.
     */
    void shutdown();
}
