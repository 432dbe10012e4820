// Stand-in for the platform's backup file progress, written from the program's calls; not the maker's code.
package com.inet.maintenance.api.backup;

/**
 * Receives the progress of packing or unpacking files.
 */
@FunctionalInterface
public interface FileProgress {

    /**
     * @param percent the progress, 0 to 100
     * @param files the count of files done
     */
    void progressUpdate( int percent, int files );
}
