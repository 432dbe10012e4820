/*
 * Copies the custom dictionary directory into the AppData base location and then deletes the
 * source. The location comes from the current configuration, or from the key's default when unset.
 * An absolute location is left as it is and nothing is copied. Problems are reported as wizard
 * warnings rather than thrown, so the calling step goes on.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.initmigration;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.configmigration.MigrationPaths;
import com.inet.lib.util.FileHelper;
import com.inet.lib.util.IOFunctions;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.StepExecutionWarnings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * <p>
 * Migrates custom dictionaries from the client installation directory to the application data location.
 * </p>
 */
public class CustomDictionaryMigrator {

  /**
   * Migrates custom dictionary files from the old client installation directory
   * (by default <code>&lt;HD_home&gt;/Client/scripts/dict</code>) to the application data location.
   */
  public void migrateCustomDictionaries() {
    String dictionaryLocation =
      ConfigurationManager.getInstance().getCurrent().get(HDConfigKeys.CUSTOM_DICTIONARY_LOCATION.getKey());
    // A null value means the key is unset; this flag later decides where the source files are
    // looked for.
    boolean isDefaultValue = dictionaryLocation == null;
    if (isDefaultValue) {
      dictionaryLocation = HDConfigKeys.CUSTOM_DICTIONARY_LOCATION.getDefault();
    }

    Path dictionariesFile = Paths.get(dictionaryLocation);
    if (dictionariesFile.isAbsolute()) {
      SetupLogger.LOGGER
        .info("[CustomDictionaryMigrator] Path is absolute and will not be migrated");
      return;
    }

    Path sourceDir;
    // With the default location the files are in the old client installation next to the migration
    // source dir. A configured relative value is used as given, so it resolves against the process
    // working directory.
    if (isDefaultValue) {
      sourceDir = MigrationPaths.getMigrationSourceDir().resolve("../Client/scripts/dict");
    } else {
      sourceDir = dictionariesFile;
    }
    if (!Files.isDirectory(sourceDir)) {
      SetupLogger.LOGGER.warn(
        String.format("[CustomDictionaryMigrator] Given dir %s is not a directory - SKIPPED", sourceDir.toString()));
      StepExecutionWarnings.get()
                           .info(() -> HelpDeskSetupWizardPlugin.MSG.getMsg("customDicts.warn.doesNotExist",
                             sourceDir));
      return;
    }
    SetupLogger.LOGGER.info(String.format("[CustomDictionaryMigrator] Migrate custom dictionaries from %s to APP_DATA",
      sourceDir.toString()));

    // The target keeps the same relative path under AppData, e.g. a value of "dict" is copied to
    // <AppData>/dict.
    Path appDataTargetDir = AppDataLocation.getBaseLocationPath().resolve(dictionariesFile);

    try {
      // The source is deleted only after the whole copy succeeded; if deleteDir fails, the copied
      // files stay in both places.
      FileHelper.copyDirectory(sourceDir, appDataTargetDir);
      IOFunctions.deleteDir(sourceDir.toFile());
    } catch (IOException e) {
      SetupLogger.LOGGER.error("[CustomDictionaryMigrator] Could not copy a file");
      SetupLogger.LOGGER.error(e);
      StepExecutionWarnings.get()
                           .warn(() -> HelpDeskSetupWizardPlugin.MSG.getMsg("customDicts.error", e.getMessage()));
    }
  }
}
