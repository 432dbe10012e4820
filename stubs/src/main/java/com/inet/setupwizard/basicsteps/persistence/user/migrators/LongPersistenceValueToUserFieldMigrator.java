// Stand-in for the platform's migrator of a number in a user folder, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.persistence.user.migrators;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.inet.id.GUID;
import com.inet.setupwizard.basicsteps.persistence.user.PersistenceUserFolderMigrator;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Moves a number stored as text in a file of a user's old folder into a field of the user account.
 */
public class LongPersistenceValueToUserFieldMigrator implements PersistenceUserFolderMigrator {

    private final Path relativePath;

    private final UserField<Long> field;

    /**
     * @param relativePath the file, relative to the user's folder
     * @param field the field of the user account
     */
    public LongPersistenceValueToUserFieldMigrator( Path relativePath, UserField<Long> field ) {
        this.relativePath = relativePath;
        this.field = field;
    }

    @Override
    public void migrate( Path userFolder, GUID userID ) throws Exception {
        Path file = userFolder.resolve( relativePath );
        if( Files.isRegularFile( file ) ) {
            Long value = Long.valueOf( new String( Files.readAllBytes( file ), StandardCharsets.UTF_8 ).trim() );
            UserManager.getInstance().updateUserData( userID, field, old -> value );
        }
    }
}
