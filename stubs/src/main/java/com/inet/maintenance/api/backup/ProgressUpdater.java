// Stand-in for the platform's backup progress updater, written from the program's calls; not the maker's code.
package com.inet.maintenance.api.backup;

/**
 * Receives the progress of a backup task.
 */
@FunctionalInterface
public interface ProgressUpdater {

    /**
     * @param percent the progress of the task, 0 to 100
     */
    void updateProgress( int percent );
}
