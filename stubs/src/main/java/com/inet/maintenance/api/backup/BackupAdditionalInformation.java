// Stand-in for the platform's backup additional information, written from the program's calls; not the maker's code.
package com.inet.maintenance.api.backup;

/**
 * Adds a text to the description of a backup.
 */
public interface BackupAdditionalInformation {

    /**
     * @return the text, or null
     */
    String getAdditionalInformation();
}
