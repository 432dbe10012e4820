// Stand-in for the platform's user folder migrator, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.persistence.user;

import java.nio.file.Path;

import com.inet.id.GUID;

/**
 * Moves a value of a user's folder of an older version into the user account; registered by plugins.
 */
public interface PersistenceUserFolderMigrator {

    /**
     * @param userFolder the old folder of the user
     * @param userID the id of the user account
     * @throws Exception if it fails
     */
    void migrate( Path userFolder, GUID userID ) throws Exception;
}
