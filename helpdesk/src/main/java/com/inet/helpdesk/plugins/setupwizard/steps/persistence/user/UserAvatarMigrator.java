/*
 * Moves user avatar images from the file persistence into the user manager's binary data store.
 * Both methods scan the Users folder under the persistence folder. A subfolder whose name parses
 * as an integer counts as a user folder that may hold Profile/UserImage.binary.
 * haveAvatarToMigrate only reports whether such an image exists and returns false for non-file
 * persistence. migrateAvatar maps each folder number to an account, stores the image under the
 * avatar key and deletes the file, so a repeated run finds nothing left to move.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.persistence.user;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.plugin.image.UserAvatar;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.basicsteps.persistence.user.AvatarMigratorFacade;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * AvatarMigrator for Helpdesk
 *
 * Moves user avatars from the users folder of the file persistence into the user manager.
 */
public class UserAvatarMigrator implements AvatarMigratorFacade {

  @Override
  public boolean haveAvatarToMigrate() {
    if (!(Persistence.getInstance() instanceof FilePersistence)) {
      return false;
    }
    final Path persistenceFolder =
        ((FilePersistence)Persistence.getInstance()).getPersistenceFolder();
    Path usersFolder = persistenceFolder.resolve("Users");
    boolean foundAvatar = false;
    if (Files.isDirectory(usersFolder)) {
      try (Stream<Path> stream = Files.list(usersFolder)) {
        // anyMatch stops at the first user folder that has an image; folders with non-numeric
        // names such as admin are skipped through the caught NumberFormatException.
        foundAvatar = stream.anyMatch(userDir -> {
          try {
            // can be converted the foldername to an int then we have an
            // userfolder
            Integer.valueOf(userDir.getFileName().toString());
          } catch (NumberFormatException e) {
            return false;
          }
          return Files.isRegularFile(userDir.resolve("Profile/UserImage.binary"));
        });
      } catch (IOException e) {
        // A listing failure is only logged, and the method then reports false instead of failing.
        SetupLogger.LOGGER.warn(e);
      }
    }
    return foundAvatar;
  }

  @Override
  public void migrateAvatar(UserManager userManager) throws StepExecutionException {
    // The cast requires a FilePersistence; any other persistence makes it throw
    // ClassCastException.
    Path persistenceFolder = ((FilePersistence)Persistence.getInstance()).getPersistenceFolder();
    Path usersFolder = persistenceFolder.resolve("Users");
    if (Files.isDirectory(usersFolder)) {
      try (Stream<Path> stream = Files.list(usersFolder)) {
        stream.forEach((userDir) -> {
          try {
            GUID accountGuid = getAccountGuid(userDir, userManager);
            if (accountGuid == null) {
              // Folders that are not user folders, or whose number has no matching account, are
              // skipped without a message.
              return;
            }
            Path userImage = userDir.resolve("Profile/UserImage.binary");
            if (Files.isRegularFile(userImage)) {
              SetupLogger.LOGGER.info(String.format("[Migrate Avatar] Found user - got accountID %s ", accountGuid.toString()));
              // try-with-resources closes the stream right after storing, so the file is no longer
              // held open when it is deleted.
              try (FileInputStream avatarIn = new FileInputStream(userImage.toFile())) {
                userManager.storeBinaryData(accountGuid, UserAvatar.BINARYKEY_USERAVATAR, avatarIn);
              }
              // Reached only after the image was stored; an IOException earlier in this block
              // leaves the file in place for a later run.
              Files.delete(userImage);
            }
          } catch (IOException e) {
            // A per-user IOException is logged and recorded as a step warning, and forEach
            // continues with the next folder.
            SetupLogger.LOGGER.error("[Migrate Avatar] could not migrate " + userDir.getFileName());
            SetupLogger.LOGGER.error(e);
            StepExecutionWarnings.get()
                .error(() -> SetupWizardPlugin.MSG.getMsg("migrateUsernameToId.error.IO", userDir.getFileName()));
          }
        });
      } catch (IOException e) {
        // Only a failure to list the Users folder itself aborts the whole step.
        throw new StepExecutionException(e);
      }
    }
  }

  private GUID getAccountGuid(Path userDir, UserManager userManager) {
    String userFolderName = userDir.getFileName().toString();
    try {
      // can be converted the foldername to an int - this is a userfoldername
      int id = Integer.parseInt(userFolderName);
      // it is no folder for a user if the name is not the plain form of the number
      if (!userFolderName.equals(String.valueOf(id))) {
        return null;
      }
      UserAccount account = HDUsersAndGroups.getUserAccount(id, userManager);
      return account == null ? null : account.getID();
    } catch (NumberFormatException e) {
      return null;
    }
  }

}
