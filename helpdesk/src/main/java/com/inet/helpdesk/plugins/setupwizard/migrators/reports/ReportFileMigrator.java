package com.inet.helpdesk.plugins.setupwizard.migrators.reports;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.plugins.setupwizard.migrators.i18n.MigratorMessages;
import com.inet.report.ReportException;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.shared.utils.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Register the repository and handles the related file copy operations
 */
public class ReportFileMigrator {

    // All report names of the original reports.
    public static final List<String> originalReportNames = new ArrayList<>();
    static {
        // Entries are compared with exact, case-sensitive equality against bare file names in
        // restoreOriginalReports and copyReportTree.
        originalReportNames.add( "AnfragenListe.rpt" );
        originalReportNames.add( "Auftrag_detail.rpt" );
        originalReportNames.add( "GeraeteTypen.rpt" );
        originalReportNames.add( "Lizenzen.rpt" );
        originalReportNames.add( "SLAs.rpt" );
        originalReportNames.add( "Verkaeufer.rpt" );
        originalReportNames.add( "Geraet.rpt" );
        originalReportNames.add( "GeraeteUser.rpt" );
        originalReportNames.add( "AktionenListe.rpt" );
        originalReportNames.add( "BenutzerJeKundeAlpha.rpt" );
        originalReportNames.add( "Berechtigungen.rpt" );
        originalReportNames.add( "BetreffsListe.rpt" );
        originalReportNames.add( "GebaeudeListe.rpt" );
        originalReportNames.add( "PrioritaetenListe.rpt" );
        originalReportNames.add( "RessourcenListe.rpt" );
        originalReportNames.add( "UserList.rpt" );
        originalReportNames.add( "Protokoll.rpt" );
    }


    /**
     * @param dir the directory with the reports to be migrated.
     * @throws FileNotFoundException if the repository does not exist.
     */
    public void registerRepository( File dir ) throws FileNotFoundException {
        RepositoryManager rm = RepositoryManager.getInstance();
        // A null repository means it could not be added. The active repository and its saved
        // config change only on success.
        Repository repo = rm.addRepository( dir.toURI() );
        if(repo == null) {
            throw new FileNotFoundException( "Repository denoted by " + dir.getAbsolutePath() + " does not exist." );
        }
        rm.setActiveRepository( repo );
        rm.updateRepositoryConfig();
    }

    /**
     * Set configuration values required by reports.
     */
    public void configurePermissions( ) {
        Configuration cm = ConfigurationManager.getInstance().getCurrent();
        // Both values are written to the current configuration as strings. User directories are
        // turned off and permissions turned on.
        cm.put( ConfigKey.USERDIRECTORIES_ENABLED.getKey(), "false" );
        cm.put( ConfigKey.PERMISSION_ENABLED.getKey(), "true" );
    }

    /**
     * Apply any necessary modifications to migrated reports.
     * @param dir the directory with the reports to be patched.
     */
    public void patchReports( File dir ) {
        try {
            forEachReport( dir, (r) -> {
                try {
                    // A report whose logo cannot be patched is logged, and the remaining reports
                    // are still processed.
                    ReportMigrator.patchLogo( r );
                } catch ( ReportException e ) {
                    SetupLogger.LOGGER.warn( "Cannot patch file " + r.getName() + ": " + e.toString() );
                }
            } );
        } catch ( IOException e ) {
            /* ignore: the callback used here does not throw an IOException. */
        }
    }

    /**
     * Try patching all found (unmarked) place holder reports
     *
     * @param dir Directory to search for
     */
    public void patchCustomReports(File dir) {
        try {
            SetupLogger.LOGGER.info( "[Reports] Patch custom reports in " + dir.getName() );
            List<File> failedReports = new ArrayList<>();
            ReportFileCallback patchRunner = (f) -> {
                // skip original reports
                if (ZipMarker.hasInetMark( f )) {
                    return;
                }
                SetupLogger.LOGGER.info( "[Reports] Patch " + f.getName() );
                // All three patches run even if an earlier one returned -1. A -1 from any of them
                // marks the report as failed.
                int patchUserName = ReportMigrator.patchUserName( f );
                int patchTranslations = ReportMigrator.patchTranslations( f );
                int patchRessourceTable = ReportMigrator.patchRessourceTable( f );
                if (patchUserName == -1 || patchTranslations == -1 || patchRessourceTable == -1) {
                    failedReports.add( f );
                }
            };
            forEachReport( dir, patchRunner );
            if (!failedReports.isEmpty()) {
                // Failures are collected, so one warning lists every failed name, for example
                // "a.rpt, b.rpt".
                final String failedNames = failedReports.stream().map(File::getName).collect(Collectors.joining(", ", "", ""));
                StepExecutionWarnings.get().warn(() -> MigratorMessages.getMsg("ReportPatch.reportWarning", failedNames));
            }

        } catch ( IOException e ) {
            /* this will never happen since the method is being used with a non-throwing method */
        }
    }

    /**
     * Copy all migrated reports into a target directory, thereby replacing any previous report instance.
     *
     * @param migratedDir
     *              the directory with newly migrated reports.
     * @param nonBlockDir
     *              other reports.
     * @param targetDir
     *              the directory where the reports are copied to.
     * @throws IOException if any of the copy operations fails.
     */
    public void copyReportsInto( File migratedDir, File nonBlockDir, File targetDir ) throws IOException {
        // Both trees are flattened into targetDir by file name. nonBlockDir is copied second, so
        // its reports overwrite same-named migrated ones.
        forEachReport( migratedDir, new ReportFileCallback() {
            @Override
            public void doForReport( File r ) throws IOException {
                Files.copy( r.toPath(), new File( targetDir, r.getName() ).toPath(), StandardCopyOption.REPLACE_EXISTING );
            }
        } );
        forEachReport( nonBlockDir, new ReportFileCallback() {
            @Override
            public void doForReport( File r ) throws IOException {
                File target = new File( targetDir, r.getName() );
                Files.copy( r.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING );
            }
        } );
    }

    /**
     * Migrate existing reports based on their version property.
     * @param rptDir the directory with the reports that need to be updated.
     * @param migratedDir the directory where the new migrated reports are saved.
     * @param lastVersion inet HelpDesk tool version before migration.
     * @throws FileNotFoundException if necessary property files in the source dir cannot be found.
     * @throws IOException if the properties cannot be loaded.
     */
    public void mergeReportsByVersion( File rptDir, File migratedDir, Version lastVersion) throws IOException {
        //a list of all current reports in the repository
        final List<File> existingReports = new ArrayList<>();
        // Existing reports are collected before any copying, so files added during this merge are
        // not compared against.
        forEachReport( rptDir, new ReportFileCallback() {
            @Override
            public void doForReport( File report ) {
                existingReports.add( report );
            }
        } );

        //load version numbers of newly migrated reports
        final Properties reportHistoryProperties = new Properties();
        // reportHistory.properties must exist in migratedDir, or the merge stops with
        // FileNotFoundException before any report is changed.
        FileInputStream reportHistoryProperitesIn = new FileInputStream( new File( migratedDir, "reportHistory.properties" ) );
        reportHistoryProperties.load( reportHistoryProperitesIn );
        reportHistoryProperitesIn.close();

        forEachReport( migratedDir, new ReportFileCallback() {
            @Override
            public void doForReport( File newReportFile ) throws IOException {
                boolean existed = false;
                //check if file already exists in the current report repository
                for ( File existingReport : existingReports ) {
                    // Names match case-insensitively regardless of subfolder. Every match is
                    // handled, so each marked copy of a name is replaced.
                    if ( existingReport.getName().equalsIgnoreCase( newReportFile.getName() ) ) {
                        // A missing inet mark means the user changed the report. It is kept as is.
                        if(  !ZipMarker.hasInetMark( existingReport ) ) {
                            //if the report is changed, leave it be.
                            SetupLogger.LOGGER.info( String.format( "[Reports] LEAVE report %s because is not original.", existingReport.getName() ) );
                        } else {
                            //if the report is original, copy the new report into the repository.
                            Files.copy( newReportFile.toPath(), existingReport.toPath(), StandardCopyOption.REPLACE_EXISTING );
                            SetupLogger.LOGGER.info( String.format( "[Reports] REPLACED report %s because is original.", existingReport.getName() ) );
                        }
                        existed = true;
                    }
                }
                // A report absent from the repository is either new in this release or was deleted
                // by the user. The version history decides which.
                if (!existed) {
                    // Files are only copied if they are new in this version.
                    if ( isNewerReport(newReportFile, reportHistoryProperties, lastVersion) ) {
                        // Example: lastVersion 8.1 and a history entry of 8.2 add the report. An
                        // entry of 8.0 means the user deleted it, so it is not restored.
                        copyAddedReport(newReportFile.toPath(), migratedDir.toPath(), rptDir.toPath());
                        SetupLogger.LOGGER.info( String.format( "[Reports] ADDED report %s because is new.", newReportFile.getName() ) );
                    } else {
                        SetupLogger.LOGGER.info( String.format( "[Reports] DO NOT ADD report %s because was deleted by user.", newReportFile.getName() ) );
                    }
                }
            }
        } );
    }

    /**
     * Deletes all files with the name of a deprecated report with all subfolders.
     * @param rptDir the report directory that needs to be cleared.
     */
    public void deleteDeprecatedReports( Path rptDir ) throws IOException {
        Files.walkFileTree( rptDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException {
                // Deletes by exact file name in any subfolder, including files a user put in other
                // folders under a known name.
                if ( ReportsInitializer.KNOWN_REPORT_FILES.contains( file.getFileName().toString() )) {
                    Files.delete( file );
                    SetupLogger.LOGGER.info( String.format("[Reports] Delete deprecated report %s.", file.getFileName().toString()) );
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attrs ) throws IOException {
                return FileVisitResult.CONTINUE;
            }
        } );
    }


    /**
     * Put the original reports from the new release in the Trash (TRASHCAN).
     * @param originalReports The directory that contains the original reports with their files.
     * @param trashDir The target directory.
     * @param printDir Directory with print reports.
     * @throws IOException if a copy operation fails.
     */
    public void restoreOriginalReports( File originalReports, File trashDir, File printDir ) throws IOException {
        // forEachReport lists the directory, so a missing directory has to be caught here first.
        if ( !originalReports.isDirectory() )
            throw new IllegalStateException( "original_reports/print is missing!" );

        // mkdir creates only the last directory level, so the parent of trashDir must already
        // exist.
        if ( !trashDir.isDirectory() )
            trashDir.mkdir();

        forEachReport( originalReports, new ReportFileCallback() {
            @Override
            public void doForReport( File r  ) throws IOException {
                File target = new File( trashDir, r.getName() );
                // Originals are flattened into trashDir by name. A marked or missing trash copy is
                // overwritten.
                replaceIfOriginal( target, r  );
            }
        } );
        forEachReport( printDir, new ReportFileCallback() {
            @Override
            public void doForReport( File r  ) throws IOException {
                // From printDir, only reports on originalReportNames go to the trash.
                if ( originalReportNames.contains( r.getName() ) ) {
                    File target = new File( trashDir, r.getName() );
                    replaceIfOriginal( target, r );
                }
            }
        } );
    }

    /**
     * Replaces the target with the source if the target is missing or still original.
     * @param target the report to be replaced
     * @param source the report to copy
     * @throws IOException if the copy operation fails
     */
    private void replaceIfOriginal( File target, File source ) throws IOException {
        // report will be replaced if it is original or missing!
        if( !target.exists() || ZipMarker.hasInetMark( target ) ) {
            // Reached when the target is missing or still carries the inet mark. An unmarked
            // target is a user edit and stays.
            SetupLogger.LOGGER.info( String.format( "[Reports] REPLACED/ADDED report %s because is original/missing.", target.getName() ) );
            Files.copy( source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING );
        } else {
            SetupLogger.LOGGER.info( String.format( "[Reports] LEAVE report %s because is modified by user.", target.getName() ) );
        }
    }

    /**
     * Copy a template tree into a target tree, replacing existing files.
     * Also copy default reports for later usage.
     * @param sourceDir Template structure with new Reports.
     * @param targetDir the directory into which the template structure is copied.
     * @param originalReports Original Reports.
     * @param aTrashDir the directory that receives the original reports.
     * @throws IOException when a file copy operation fails.
     */
    public void copyReportTree( File sourceDir, File targetDir, File originalReports, File aTrashDir ) throws IOException {
        final Path trashDir = aTrashDir.toPath();
        final Path target = targetDir.toPath();
        final Path source = sourceDir.toPath();
        final Path reportSource = originalReports.toPath();

        // copy reports by walking the tree
        Files.walkFileTree( source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException {
                // the report history file is not copied
                if ( file.endsWith( "reportHistory.properties" ) )
                    return FileVisitResult.CONTINUE;

                // original reports are also copied into the TRASHCAN.
                if ( originalReportNames.contains( file.getFileName().toString() ) )
                    Files.copy( file, trashDir.resolve( file.getFileName() ), StandardCopyOption.REPLACE_EXISTING );

                // The file's relative position under the source is kept. Original reports were
                // also copied flat into the trash just above.
                Files.copy( file, target.resolve( source.relativize( file ) ), StandardCopyOption.REPLACE_EXISTING );
                return FileVisitResult.CONTINUE;
            }
            @Override
            public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attrs ) throws IOException {
                // Directories are created before their files are visited, the root included, so
                // the copies above always have a parent.
                Files.createDirectories( target.resolve( source.relativize( dir ) ) );
                return FileVisitResult.CONTINUE;
            }
        } );

        // copy default reports into the TRASHCAN
        Files.walkFileTree( reportSource, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException {
                // Runs after the tree walk. A default report with the same relative name
                // overwrites the flat trash copy made there.
                Files.copy( file, trashDir.resolve( reportSource.relativize( file ) ), StandardCopyOption.REPLACE_EXISTING );
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attrs ) throws IOException {
                Files.createDirectories( trashDir.resolve( reportSource.relativize( dir ) ) );
                return FileVisitResult.CONTINUE;
            }
        } );
    }

    /**
     * An IOException thrown by a callback aborts the whole walk.
     */
    private interface ReportFileCallback {
        void doForReport( File f ) throws IOException ;
    }

    /**
     * Copy a newly migrated report into the directory 'New Reports' under the repository root.
     * @param source The report that will be copied.
     * @param migratedDir Current directory with migrated File.
     * @param rptDir Repository root.
     */
    private void copyAddedReport( Path source, Path migratedDir, Path rptDir ) throws IOException {
        // Example: migratedDir /m, source /m/Sub/x.rpt, rptDir /r gives /r/New Reports/Sub/x.rpt.
        Path target = rptDir.resolve("New Reports").resolve( migratedDir.relativize( source ) );
        Files.createDirectories( target.getParent() );
        // No REPLACE_EXISTING here. An existing target throws FileAlreadyExistsException and ends
        // the merge.
        Files.copy( source, target );
    }


    /**
     * Check whether reportFile version is higher than the last version before updating.
     */
    private boolean isNewerReport( File newReportFile, Properties reportHistoryProperties, Version lastVersion ) {
        // The history key is the bare file name, so same-named reports in different subfolders
        // share one entry.
        final Version reportVersion = new Version( reportHistoryProperties.getProperty( newReportFile.getName() ) );
        return reportVersion.isHigherThan( lastVersion );
    }

    /**
     * Recursively walk the directory tree and run the given callback for every report file encountered.
     * Non-report files are ignored.
     * @throws IOException if anything is thrown in the callback function.
     */
    private void forEachReport( File dir, ReportFileCallback callback ) throws IOException {
        // Recurses into every subdirectory. dir must be a directory, since list() yields no
        // entries to iterate otherwise.
        for ( String filename : dir.list() ) {
            File r = new File( dir, filename );
            if(r.isDirectory()) {
                forEachReport( r, callback );
                continue;
            }
            // The suffix check is case-sensitive. Files such as "A.RPT" are not treated as
            // reports.
            if ( filename.endsWith( ".rpt" ) || filename.endsWith( ".dataview" ) )
                callback.doForReport( r );
        }
    }

}
