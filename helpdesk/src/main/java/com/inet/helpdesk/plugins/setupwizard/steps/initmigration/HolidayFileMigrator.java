package com.inet.helpdesk.plugins.setupwizard.steps.initmigration;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.plugins.setupwizard.steps.configmigration.MigrationPaths;
import com.inet.lib.util.FileHelper;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.StepExecutionException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Copies the 'Feiertage.txt' holiday file (if it exists) from the working directory of the old installation to the
 * application data location.
 */
public class HolidayFileMigrator {

  /**
   * Performs the actual holiday file migration:<br>
   * if the source holiday file exists, it will be copied to the base directory of the application data location;
   * the source file will be deleted after the copy operation. In case that the source file does not
   * exist, nothing will be done (especially, the target location will not be created).
   *
   * @throws StepExecutionException on I/O error
   */
  public void migrateHolidayFile() throws StepExecutionException {
    Path sourceHolidayFilePath = MigrationPaths.getMigrationSourceDir().resolve("Feiertage.txt");
    // Only a regular file is migrated. A missing file or a directory of that name means nothing is
    // done, and AppData is not touched.
    if (!Files.isRegularFile(sourceHolidayFilePath)) {
      SetupLogger.LOGGER.info("There is no Feiertage.txt");
      return;
    }
    SetupLogger.LOGGER.info("Move Feiertage.txt to APP_DATA");
    Path targetHolidayFilePath = AppDataLocation.getBaseLocationPath().resolve("Feiertage.txt");
    try {
      // REPLACE_EXISTING lets the old installation's file overwrite any holiday file already in
      // AppData.
      FileHelper.copyFile(sourceHolidayFilePath, targetHolidayFilePath, StandardCopyOption.REPLACE_EXISTING);
      // The boolean result of File.delete is ignored. If deletion fails, the source stays and the
      // step still succeeds.
      sourceHolidayFilePath.toFile().delete();
    } catch (IOException e) {
      throw new StepExecutionException(e);
    }
  }
}
