package com.inet.helpdesk.plugins.setupwizard.steps;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.migrators.reports.FileUtils;
import com.inet.helpdesk.plugins.setupwizard.steps.configmigration.MigrationPaths;
import com.inet.helpdesk.plugins.setupwizard.steps.initmigration.TemplateMigrator;
import com.inet.lib.util.FileHelper;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

import static com.inet.setupwizard.api.SetupLogger.LOGGER;

/**
 * Several data migration steps are done in here:<br/>
 * <ul>
 * <li>- Move mail templates to APP_DATA</li>
 * <li>- Move holidays to APP_DATA</li>
 * <li>- Create the custom dictionary in APP_DATA</li>
 * </ul>
 */
public class InitMigrationStep {

    /**
     * The steps run in this order. The first IOException skips the remaining steps and is wrapped.
     */
    public void runInitMigration() throws StepExecutionException {
        try {
            // Move mail templates
            moveMailTemplates();
            // move Default-Feiertage.txt if exists
            moveHolidayFile();
            // create custom.txt in APP_DATA
            createCustomDictionary();
        } catch (IOException e) {
            throw new StepExecutionException(e);
        }
    }

    /**
     * Creates the directory Client/dictionaries with the file custom.txt if they do not exist.
     *
     * @throws IOException if directory cannot be created.
     */
    void createCustomDictionary() throws IOException {
        Path dictionariesDirectory = AppDataLocation.getBaseLocationPath().resolve( "Client" ).resolve( "dictionaries" );

        Files.createDirectories(dictionariesDirectory);
        File customDict = new File( dictionariesDirectory.toFile(), "custom.txt");
        // createNewFile returns false when the file already exists. A rerun then only logs and
        // keeps the existing content.
        if( !customDict.createNewFile() )
        {
            LOGGER.warn( "[Init] Could not create Client/dictionaries/custom.txt" );
        }
    }

    /**
     * Copy all files of the mail template directory that are missing in APP_DATA. Existing files are not overwritten.
     */
    void moveMailTemplates() throws IOException {
        LOGGER.info("[Init] Move Mail templates to APP_DATA");

        Path mailTemplatesDir = TemplateMigrator.MAIL_TEMPLATES_DIR;
        Path templatesDirectoryPath = AppDataLocation.getTemplatesDirectoryPath();

        // A missing source only adds a warning and leaves APP_DATA untouched.
        if (!Files.isDirectory(mailTemplatesDir)) {
            StepExecutionWarnings.get().warn(() -> HelpDeskSetupWizardPlugin.MSG.getMsg("initmigration.warn.cannotFindTemplatesDir", mailTemplatesDir));
            return;
        }
        // copy missing mail templates
        copyMissingFiles(mailTemplatesDir, templatesDirectoryPath);
        // The source is removed even where APP_DATA already had a file of that name, so those
        // source versions are discarded.
        FileUtils.deleteRecursively( mailTemplatesDir.toAbsolutePath().toString() );
    }


    /**
     * The holiday file has to be moved to the APP_DATA.
     */
    void moveHolidayFile() throws IOException {
        String HOLIDAY_FILENAME = "Default-Feiertage.txt";
        Path feiertageTxt = MigrationPaths.getNewInstallDir().resolve(HOLIDAY_FILENAME);

        Path appData = AppDataLocation.getBaseLocationPath().resolve(HOLIDAY_FILENAME);
        // A missing holiday file is only logged, not reported to the user.
        if (!Files.isRegularFile(feiertageTxt)) {
            LOGGER.warn("[Init] No " + HOLIDAY_FILENAME + " found");
            return;
        }

        // This replaces any holiday file already in APP_DATA.
        FileHelper.moveFile(feiertageTxt, appData, StandardCopyOption.REPLACE_EXISTING);
    }

    private void copyMissingFiles(Path sourceDir, Path targetDir) throws IOException {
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
                // Existing targets are kept. Without this check, Files.copy with no options would
                // throw FileAlreadyExistsException and abort the walk.
                if( !Files.exists(resolve) )
                {
                    Files.copy(file, resolve);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
