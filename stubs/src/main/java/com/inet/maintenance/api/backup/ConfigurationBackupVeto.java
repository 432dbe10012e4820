// Stand-in for the platform's configuration backup veto, written from the program's calls; not the maker's code.
package com.inet.maintenance.api.backup;

import java.util.Set;

/**
 * Names configuration properties that a backup of the configuration leaves out.
 */
public interface ConfigurationBackupVeto {

    /**
     * @return the keys of the properties
     */
    Set<String> getVetoProperties();
}
