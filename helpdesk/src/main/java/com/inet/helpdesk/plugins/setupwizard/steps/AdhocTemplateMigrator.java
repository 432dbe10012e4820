/*
 * Moves adhoc template files from the migration source and new install directories into the
 * APP_DATA adhoc templates directory, and stops or restarts the adhoc indexer around that work.
 * Each file method walks a source tree with a SimpleFileVisitor, recreates every subdirectory
 * under the target, and copies files to the same relative path. The methods differ in which files
 * they copy, whether they overwrite, and whether they delete the source. Because
 * moveOriginalAdhocFiles and deleteAdhocTemplateDirs remove the original directory,
 * moveOriginalAdhocTemplates and addMissingDataviews only find files if they run before those.
 */
package com.inet.helpdesk.plugins.setupwizard.steps;

import com.inet.adhoc.io.IRequestHandlerFactory;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.migrators.reports.ZipMarker;
import com.inet.helpdesk.plugins.setupwizard.steps.configmigration.MigrationPaths;
import com.inet.lib.util.FileHelper;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

import static com.inet.setupwizard.api.SetupLogger.LOGGER;

public class AdhocTemplateMigrator {

    /**
     * Source for the .rpt-only copy, the dataview merge and the full move of the original
     * templates. It is resolved once from the new install directory when the class is initialized.
     */
    public static final Path originalAdhocTemplatesDir = MigrationPaths.getNewInstallDir().resolve("original_adhoc_templates");

    /**
     * Copies the .rpt files of the original adhoc templates directory to the adhoc templates directory in APP_DATA.
     * @throws StepExecutionException on non recoverable error
     */
    public void moveOriginalAdhocTemplates() throws StepExecutionException {
        LOGGER.info("[Adhoc] Move only adhoc templates to APP_DATA");

        // A missing directory is only a warning, since the source may already have been migrated
        // and removed, and nothing is thrown.
        if (Files.isDirectory(originalAdhocTemplatesDir)) {
            try {
                copyRptFiles(originalAdhocTemplatesDir, AppDataLocation.getDefaultAdHocTemplatesDirectoryPath());
            } catch (IOException e) {
                // Only failures of the walk itself, such as creating a target directory, get here.
                // A single failed .rpt copy is recorded inside copyRptFiles and the walk goes on.
                throw new StepExecutionException(e);
            }
        } else {
            LOGGER.warn("[Adhoc] Adhoc source dir does not exist. Is probably already migrated.");
            StepExecutionWarnings.get().warn(() -> HelpDeskSetupWizardPlugin.MSG.getMsg("initmigration.warn.cannotFindAdhocDir", originalAdhocTemplatesDir));
        }
    }

    public void moveTemplateAdhocFiles() {
        LOGGER.info("[Adhoc] Move all Adhoc files from templates to APP_DATA");
        // Refers to the static field declared further down. Static fields are initialized before
        // any instance method runs, so the order of declaration does not matter.
        moveAdhocFiles(AdhocTemplateMigrator.adhocTemplatesDir);
    }

    public  void moveOriginalAdhocFiles() {
        LOGGER.info("[Adhoc] Move all Adhoc files from original_dir to APP_DATA");
        moveAdhocFiles(originalAdhocTemplatesDir);
    }

    public void deleteAdhocTemplateDirs() {
        LOGGER.info("[Adhoc] Delete adhoc_templates and original_adhoc_templates");
        try {
            // Both deletions share one try, so if deleting the original directory fails,
            // adhocTemplatesDir is left in place. The error is logged and not passed to the
            // caller.
            IOFunctions.deleteDir(originalAdhocTemplatesDir);
            IOFunctions.deleteDir(adhocTemplatesDir);
        } catch (IOException e) {
            LOGGER.error("[Adhoc] Could not delete templates dir");
            LOGGER.error(e);
        }
    }

    /**
     * Source for moveTemplateAdhocFiles, resolved under the migration source directory rather than
     * the new install directory.
     */
    public static final Path adhocTemplatesDir = MigrationPaths.getMigrationSourceDir().resolve("adhoc_templates");

    /**
     * copy to APP_DATA
     * @param templatesDir source dir
     */
    private void moveAdhocFiles(Path templatesDir) {
        try {
            // A missing source is reported at info level and skipped, whereas
            // moveOriginalAdhocTemplates reports the same case as a warning.
            if (!Files.isDirectory(templatesDir)) {
                LOGGER.warn("[Adhoc] Cannot find Adhoc-templates directory - SKIPPED");
                StepExecutionWarnings.get().info(() -> HelpDeskSetupWizardPlugin.MSG.getMsg("initmigration.warn.cannotFindAdhocDir", templatesDir));
                return;
            }
            copyAllFiles(templatesDir, AppDataLocation.getDefaultAdHocTemplatesDirectoryPath());
            // Reached only when copyAllFiles finished without an exception, so the source is
            // deleted only after every file was copied. On failure the source stays, and the error
            // goes to the step warnings instead of being thrown.
            IOFunctions.deleteDir(templatesDir);
        } catch (IOException e) {
            LOGGER.error(e);
            StepExecutionWarnings.get().error(() -> HelpDeskSetupWizardPlugin.MSG.getMsg("initmigration.error.cannotCopyAdhoc", templatesDir, e.getMessage()));
        }
    }

    /**
     * Only copy .rpt files from source to target.
     * This version preserves the folder structure.
     */
    private void copyRptFiles(Path sourceDir, Path targetDir) throws IOException {
        Files.walkFileTree(sourceDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(
                    Path dir, BasicFileAttributes attrs) throws IOException {

                // For the start directory, relativize yields an empty path, so targetDir itself is
                // created. Every subdirectory is created even if it holds no .rpt file, which can
                // leave empty folders in the target.
                Files.createDirectories(targetDir.resolve(sourceDir.relativize(dir)));

                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(
                    Path file, BasicFileAttributes attrs) throws IOException {
                Path resolve = targetDir.resolve(sourceDir.relativize(file));
                // The check is case-insensitive on the whole path string, so both report.rpt and
                // REPORT.RPT match. Other files are skipped.
                if (file.toString().toLowerCase().endsWith(".rpt")) {
                    try {
                        // An existing target file is replaced. A failed copy is logged and
                        // recorded as a step error, and the walk continues with the next file.
                        FileHelper.copyFile(file, resolve, StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        LOGGER.error(String.format("[Adhoc] Could not move %s to %s", file, resolve));
                        StepExecutionWarnings.get().error(() -> HelpDeskSetupWizardPlugin.MSG.getMsg("initmigration.error.cannotCopyAdhoc", file, e.getMessage()));
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void copyAllFiles(Path sourceDir, Path targetDir) throws IOException {
        Files.walkFileTree(sourceDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(
                    Path dir, BasicFileAttributes attrs) throws IOException {

                Files.createDirectories(targetDir.resolve(sourceDir.relativize(dir)));

                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(
                    Path file, BasicFileAttributes attrs) throws IOException {
                Path resolve = targetDir.resolve(sourceDir.relativize(file));
                // Unlike copyRptFiles, a failed copy is not caught here, so it ends the walk and
                // propagates to moveAdhocFiles, which then keeps the source directory.
                FileHelper.copyFile(file, resolve, StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public void addMissingDataviews() throws StepExecutionException {
        LOGGER.info("[Adhoc] Add adhoc dataviews which are missing or are unchanged in APP_DATA");

        Path sourceDir = AdhocTemplateMigrator.originalAdhocTemplatesDir;
        Path targetDir = AppDataLocation.getDefaultAdHocTemplatesDirectoryPath();
        if (!Files.isDirectory(sourceDir)) {
            LOGGER.warn("[Adhoc] Cannot find Adhoc-templates directory - SKIPPED");
            StepExecutionWarnings.get().info(() -> HelpDeskSetupWizardPlugin.MSG.getMsg("initmigration.warn.cannotFindAdhocDir", sourceDir));
            return;
        }

        try {
            Files.walkFileTree(sourceDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    Files.createDirectories(targetDir.resolve(sourceDir.relativize(dir)));
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Path resolveTemplate = targetDir.resolve(sourceDir.relativize(file));

                    if (file.toString().toLowerCase().endsWith(".dataview")) {
                        // A .dataview file is copied only when the target is absent or
                        // ZipMarker.hasInetMark returns true for it, so an unmarked existing
                        // target is kept. Example: with a.dataview missing and b.dataview present
                        // but unmarked, only a.dataview is copied.
                        if (!Files.exists(resolveTemplate) || ZipMarker.hasInetMark(resolveTemplate.toFile())) {
                            LOGGER.info(String.format("[Adhoc] Move %s to APP_DATA", file.toString()));
                            try {
                                FileHelper.copyFile(file, resolveTemplate, StandardCopyOption.REPLACE_EXISTING);
                            } catch (IOException e) {
                                LOGGER.error(String.format("[Adhoc] Could not move %s to APP_DATA", file));
                                StepExecutionWarnings.get().error(() -> HelpDeskSetupWizardPlugin.MSG.getMsg("initmigration.error.cannotCopyAdhoc", file, e.getMessage()));
                            }
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // Per-file copy errors are caught inside the visitor, so only errors that escape it,
            // such as a failed directory creation, abort the step.
            throw new StepExecutionException(e);
        }
    }

    /**
     * Stop the indexer
     * @param pluginManager ServerPluginManager
     */
    public void stopAdhocIndexer(ServerPluginManager pluginManager) {
        // Does nothing unless the plugin "adhoc" is loaded. A missing factory instance is only
        // logged, so the caller gets no signal that the indexer kept running.
        if (pluginManager.isPluginLoaded("adhoc")) {
            if (IRequestHandlerFactory.getStaticInstance() == null) {
                LOGGER.error("[Adhoc] Cannot stop Indexer because there is no IRequestHandlerFactory Instance");
            } else {
                IRequestHandlerFactory.getStaticInstance().shutDown();
                LOGGER.info("[Adhoc] Stopped Indexer.");
            }
        }
    }

    /**
     * Restart the (not) running indexer.
     * @param pluginManager The ServerPluginManager
     */
    public void restartAdhocIndexer(ServerPluginManager pluginManager) {
        // Same guards as stopAdhocIndexer: restart only happens when the plugin is loaded and a
        // factory instance exists.
        if (pluginManager.isPluginLoaded("adhoc")) {
            if (IRequestHandlerFactory.getStaticInstance() == null) {
                LOGGER.error("[Adhoc] Cannot restart Indexer because there is no IRequestHandlerFactory Instance");
            } else {
                IRequestHandlerFactory.getStaticInstance().restart();
                LOGGER.info("[Adhoc] Restarted Indexer.");
            }
        }
    }
}
