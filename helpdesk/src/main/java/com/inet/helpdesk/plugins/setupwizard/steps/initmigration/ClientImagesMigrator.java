package com.inet.helpdesk.plugins.setupwizard.steps.initmigration;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.configmigration.MigrationPaths;
import com.inet.lib.util.FileHelper;
import com.inet.lib.util.IOFunctions;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.shared.utils.ProductionEnvironmentCheck;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates the client image directory in AppData and copies all user files of the installation-local
 * client image directory (<code>&lt;installation dir&gt;\Client\classes\images</code>) to it.
 *
 */
public class ClientImagesMigrator {

  /**
   * Relative path, so Paths.get resolves it against the process working directory; the jar is only
   * found when the server runs from the directory that contains "core".
   */
  private static final String HD_SERVER_JAR = "core/HelpDeskServer.jar";

  /**
   * Migrates client images by copying user own files from the installation dir to AppData, but only if the
   * source directory exists.
   *
   * @throws StepExecutionException if there are problems with file copy.
   */
  public void migrateClientImages() throws StepExecutionException {
    // The images directory sits one level above the migration source dir. The ".." stays in the
    // path because it is not normalized.
    Path clientImgDir = MigrationPaths.getMigrationSourceDir().resolve("../Client/classes/images");
    // A missing source is not an error. It is logged and reported as an info-level wizard message,
    // and AppData is left untouched.
    if (!Files.isDirectory(clientImgDir)) {
      SetupLogger.LOGGER.warn("[ClientImagesMigrator] Cannot find Client/classes/images dir - SKIPPED");
      StepExecutionWarnings.get()
                           .info(() -> HelpDeskSetupWizardPlugin.MSG.getMsg("clientImages.warn.noSrcDir", clientImgDir));
      return;
    }
    SetupLogger.LOGGER.info("[ClientImagesMigrator] Copy files from Client/classes/images to APP_DATA");

    Path appDataClientImageDir = AppDataLocation.getClientImageDirectoryPath();
    // An IOException while copying aborts the step before the delete below, so the source
    // directory stays in place.
    try {
      if (!copyClientImages(clientImgDir, appDataClientImageDir)) {
        return;
      }
    } catch (IOException e) {
      throw new StepExecutionException(e);
    }

    // Deletion runs only after a complete copy. A failed delete is only logged, so leftover files
    // never fail the step.
    try {
      IOFunctions.deleteDir(clientImgDir);
    } catch (IOException e) {
      SetupLogger.LOGGER.warn("[ClientImagesMigrator] Could not delete Client/classes/images");
      SetupLogger.LOGGER.warn(e);
    }
  }

  /**
   * Copies all regular files and sub-order entries of a source directory - sub-dirs but only paths that are not
   * contained in the HD-jar (otherwise all the system files would be copied!) - to the target directory.
   *
   * @param sourceDir base source dir to copy from
   * @param targetDir base dir to copy to
   * @return false if the copy was skipped
   * @throws IOException if an I/O errors occurred
   */
  private boolean copyClientImages(Path sourceDir, Path targetDir) throws IOException {
    Path hdServerJar = Paths.get(HD_SERVER_JAR);
    if (!Files.isRegularFile(hdServerJar)) {
      if (ProductionEnvironmentCheck.inProduction()) {
        throw new IllegalStateException(hdServerJar + " not found");
      } else {
        SetupLogger.LOGGER.warn("[ClientImagesMigrator] DEVELOPMENT MODE: Skipping client images migration"
                                + " because there is no HelpDeskServer.jar");
        return false;
      }
    }
    Map<String, String> env = new HashMap<>();
    // The jar must already exist: with "create" set to false, the zip file system provider opens
    // an existing archive and never creates a new one.
    env.put("create", "false");
    URI uri = URI.create("jar:" + hdServerJar.toAbsolutePath().toUri().toString());
    // The jar file system is closed by try-with-resources once the walk has finished.
    try (FileSystem fs = FileSystems.newFileSystem(uri, env)) {
      Files.walkFileTree(sourceDir, new SimpleFileVisitor<Path>() {

        /**
         * {@inheritDoc}
         */
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
          // Mirrors every visited directory, including the source root itself, so the target
          // parent exists before any file copy. Directories are created even when every file in
          // them is skipped.
          Files.createDirectories(targetDir.resolve(sourceDir.relativize(dir)));
          return FileVisitResult.CONTINUE;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
          // A file counts as shipped when the same relative path exists in the jar's images
          // package, e.g. "icons/a.png" is looked up as "/com/inet/helpdesk/images/icons/a.png".
          // Only paths absent from the jar are copied.
          String pathInJar = "/com/inet/helpdesk/images/"
                             + sourceDir.relativize(file).toString().replace(sourceDir.getFileSystem().getSeparator(), "/");
          if (!Files.exists(fs.getPath(pathInJar))) {
            SetupLogger.LOGGER.debug("[ClientImagesMigrator] Copy " + file);
            Path dest = targetDir.resolve(sourceDir.relativize(file));
            // Files already in AppData are never overwritten, so a repeated run keeps the existing
            // copies.
            if (!Files.exists(dest)) {
              FileHelper.copyFile(file, dest);
            }
          } else {
            SetupLogger.LOGGER.debug("[ClientImagesMigrator] Do not copy " + file);
          }
          return FileVisitResult.CONTINUE;
        }

      });
    }
    return true;
  }

  /**
   * Moves the configured imprint logo, if it is given as a relative path, from the templates directory to the
   * client image directory, unless it already exists there.
   */
  public void migrateImprintLogo() {
    String def = ConfigurationManager.getInstance().getCurrent().get(ConfigKey.IMPRINT_LOGO_URL.getKey());
    // An unset or empty logo setting means there is nothing to move.
    if (def != null && !def.isEmpty()) {
      try {
        // Paths.get throws InvalidPathException for text the platform cannot parse as a path; that
        // is caught below and only logged.
        if (Paths.get(def).isAbsolute()) {
          SetupLogger.LOGGER.info("[ClientImagesMigrator] Logo is absolute " + def);
        } else {
          Path dest = AppDataLocation.getClientImageFilePath(def);
          // A logo already present in the client image directory wins, and the templates copy is
          // left alone.
          if (!Files.exists(dest)) {
            Path src = AppDataLocation.getTemplatesDirectoryPath().resolve(def);
            if (Files.exists(src)) {
              try {
                Files.move(src, dest, StandardCopyOption.REPLACE_EXISTING);
                SetupLogger.LOGGER.info("[ClientImagesMigrator] Logo was moved from " + src + " to " + dest);
              } catch (IOException e) {
                // A failed move is reported as a wizard error but does not throw, so the setup
                // step continues.
                StepExecutionWarnings.get().error(() -> HelpDeskSetupWizardPlugin.MSG
                  .getMsg("clientImages.warn.cannotCopyLogo", src, dest, e.getMessage()));
              }
            }
          }
        }
      } catch (InvalidPathException ex) {
        SetupLogger.LOGGER.info("[ClientImagesMigrator] Logo is not a valid path " + def);
      }
    }
  }
}
