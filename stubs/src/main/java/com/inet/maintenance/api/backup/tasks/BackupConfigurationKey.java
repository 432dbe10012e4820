// Stand-in for the platform's backup configuration key, written from the program's calls; not the maker's code.
package com.inet.maintenance.api.backup.tasks;

import java.util.Set;

/**
 * Names the configuration keys that a backup task saves itself, so that the configuration backup leaves them out.
 */
public interface BackupConfigurationKey {

    /**
     * @return the keys
     */
    Set<String> getKeysToBackup();
}
