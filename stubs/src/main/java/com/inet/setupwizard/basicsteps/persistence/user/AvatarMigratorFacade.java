// Stand-in for the platform's avatar migration interface, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.persistence.user;

import com.inet.setupwizard.api.StepExecutionException;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Moves the user pictures of an older version into the user accounts.
 */
public interface AvatarMigratorFacade {

    /**
     * @return true if there are pictures to move
     */
    boolean haveAvatarToMigrate();

    /**
     * Moves the pictures.
     * @param userManager the user manager
     * @throws StepExecutionException if it fails
     */
    void migrateAvatar( UserManager userManager ) throws StepExecutionException;
}
