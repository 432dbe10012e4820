package com.inet.helpdesk.plugins.setupwizard.migrators.reports;

import com.inet.helpdesk.plugins.setupwizard.migrators.addons.AddonConfig;
import com.inet.id.GUID;
import com.inet.permissions.url.PermissionJsonUtils;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.report.ReportException;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Utils;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import javax.annotation.Nullable;

/**
 * Class implements migration of files for SetupWizard. Migrates reports,
 * sub-reports, print-files and data-source files from specified source directory
 * (old structure) to target CrystalManager repository directory (new structure) of web-app.
 * Migrates report metadata information (title, description)
 * and grants the all users group permission on created directories (folders).
 */
public class ReportsInitializer
{

    /**
     * The list of known report file names.
     */
    public final static List<String> KNOWN_REPORT_FILES = Arrays
                    .asList( "ProtokollSrv.rpt", "ProtokollSrvError.rpt",
                             "grafisch_DispatcherAbrechnung.rpt" );

    /**
     * The path to the source directory from which all reports should be read.
     */
    private String sourceDirectory;

    /**
     * The list of print file names which are supposed to be migrated from old structure
     * to new structure.
     */
    private List<String> printFileNames;

    /**
     * The list of data-source file names which are supposed to be migrated from old structure
     * to new structure.
     */
    private List<String> dataSourceFileNames;

    /**
     * Maps lowercased relative folder paths to the corrected folder names for folders whose names
     * are empty or contain characters not valid for folder creation in repository.
     */
    private Map<String, String> folderNameMap = new HashMap<>();

    /**
     * List of report file names (relative paths) which are migrated from old structure to new
     * structure and must be deleted on cleanup.
     */
    private List<String> migratedFileNames = new ArrayList<>();

    /**
     * Mapping: source report path to target report path.
     */
    private Map<Path, Path> movedPaths = new HashMap<>();


    /**
     * Sets path to source directory, the names of the print files and the names of the data source files.
     *
     * @param sourceDirectory the path to the source directory from which all reports should be read
     * @param printFileNames list of file names to print files in source directory which are supposed
     *            to be moved (migrated) to specific print report directory in repository of CASE
     * @param dataSourceFileNames list of file names to data source files in source directory which
     *            are supposed to be moved (migrated) to specific data source report directory in
     *            repository of CASE
     * @throws IllegalArgumentException if any of specified parameter is null or if source directory does not exist
     */
    public void configure( String sourceDirectory, List<String> printFileNames, List<String> dataSourceFileNames )
    {
        if( sourceDirectory == null || printFileNames == null || dataSourceFileNames == null )
        {
            throw new IllegalArgumentException( "Given arguments can not be null." );
        }

        if( !FileUtils.isDirectory2( sourceDirectory ) )
        {
            throw new IllegalArgumentException( "Source directory path does not denote existing directory: " + sourceDirectory );
        }
        // The lists are kept as given, not copied. Later changes by the caller are seen by the
        // migration methods.
        this.dataSourceFileNames = dataSourceFileNames;
        this.sourceDirectory = sourceDirectory;
        this.printFileNames = printFileNames;
    }


    /**
     * Compares path to file with each file path stored in the list.
     * <p>
     * This path must not contain root path separator char at the beginning.
     * </p>
     *
     * @param paths list of paths for comparison
     * @param path path to file for comparison with file paths stored in specified list
     * @return <code>true</code> if the list contains the path to file, <code>false</code> otherwise.
     */
    private boolean containsPath( List<String> paths, String path )
    {
        // Comparison ignores case and separator style, so "Sub\A.rpt" matches "sub/a.rpt". An
        // empty list never matches.
        String normalizedPath = path.toLowerCase().replace( '\\', '/' );

        for( String entry : paths )
        {
            if( entry.toLowerCase().replace( '\\', '/' ).equals( normalizedPath ) )
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Deletes directory if it already exists and all its content with all sub-directories and create new one.
     *
     * @param file {@link File} object which stores path to directory which has to be new one
     * @throws IOException if already existing directory can not be deleted with all its content or can
     *             not be created
     * @throws NullPointerException if specified {@link File} object is null
     */
    public void recreateDirectory( File file, MigrationLog log ) throws IOException
    {
        try
        {
            // A failed attempt is retried up to five times, so there are at most six attempts. The
            // waits add up to about ten minutes before the last IOException is thrown.
            int attempts = 0;
            do
            {
                try
                {
                    // If an earlier attempt managed to delete the directory but could not create
                    // it, this attempt skips the deletion because the directory no longer exists.
                    if( file.exists() )
                    {
                        // delete all content if directory already exists, retried up to five times on failure

                        FileUtils.deleteRecursively( file.getAbsolutePath() );
                        log.logDelete( file.getAbsolutePath(), true );
                    }

                    // create new directory
                    Files.createDirectory( file.toPath() );
                    return;
                }
                catch( IOException ex )
                {
                    // Only retried failures go to SetupLogger. The MigrationLog receives just the
                    // final exception in the outer catch.
                    if( attempts++ < 5 )
                    {
                        SetupLogger.LOGGER
                                        .error( "Could not delete already existing directory "
                                                + "(with its content) and create new one, will try again in 2 minutes." );
                        SetupLogger.LOGGER.warn( ex );
                        try
                        {
                            // 2 * 60 * 1000 = 120000 ms, which is two minutes between attempts.
                            Thread.sleep( 2 * 60 * 1000 );
                        }
                        catch( InterruptedException ex1 )
                        {
                            log.logException( ex1 );
                            // An interrupted wait is logged and the next attempt starts at once.
                            // It still counts toward the five retries.
                            continue;
                        }
                    }
                    else
                    {
                        // throw exception when attempts to overcome are exhausted
                        throw ex;
                    }
                }
            }
            while( true );
        }
        catch( IOException e )
        {
            // This catch sees only the exception rethrown after the retries are exhausted, so it
            // is logged exactly once.
            log.logException( e );
            throw e;
        }
    }


    /**
     * Copy whole report or report item (includes all its sub-items) to repository folder or directory. If reportItem
     * is a group report item (a group of report items) it will be copied recursively. For each folder or report item
     * ensures that it exists in repository, removes invalid characters from their names if necessary and sets valid
     * title and description derivated from node data as meta-data. The metadata in report files will also be migrated.
     *
     * @param reportItem report task item to be copied, this is normally a {@link ReportNode}
     * @param folder repository folder to which folder or a report item should be migrated
     * @param log {@link MigrationLog} collecting old and new more important names etc.
     * @throws IOException if something went wrong
     */
    public void migrateReport( @Nullable ReportNode reportItem, CCFolder folder,
                               MigrationLog log ) throws IOException
    {
        requireCollector( log );
        // Repository and permission calls run inside a privileged account scope. The scope is
        // closed even when migration throws.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() )
        {
            // check if folder exists, if not then create
            String folderPath = getFolderPath( folder );
            // The physical directory must exist before folder metadata or reports are written into
            // it.
            if( !FileUtils.isDirectory2( folderPath ) )
            {
                try
                {
                    FileUtils.createDirectory( folderPath );
                    log.logCreate( folderPath, true );
                }
                catch( IOException e )
                {
                    log.logCreate( folderPath, false );
                    log.logException( e );
                    throw e;
                }
            }

            // With a null item only the directory and the permission are set up. If migration
            // throws, the permission is not granted.
            if( reportItem != null )
            {
                // migrate report or directory item
                migrateReportItem( reportItem, folder, log );
            }

            // grant all users permission on folder
            grantAllUsersAccess( folder );
        }
    }


    /**
     * Copies report item of this group report item to specified folder: makes repository folder valid if necessary and
     * sets metadata and stores it to repository folder, copies report item and stores it into repository folder, sets
     * metadata to report in repository folder including mikro file marker if necessary, copies report files of all
     * report items and sub-items to repository folder.
     *
     * @param reportItem report item to be migrated (report or group report item)
     * @param folder {@link CCFolder} object that points to repository folder to which the report item
     *            should be migrated
     * @param log {@link MigrationLog} collecting old and new more important names etc.
     * @throws IOException if something went wrong
     */
    private void migrateReportItem( ReportNode reportItem, CCFolder folder, MigrationLog log ) throws IOException
    {
        boolean isReport = reportItem.hasReportName();
        // The node with id 0 is the root. Its title and description describe the given folder
        // itself, so no subfolder is created for it.
        boolean isRoot = reportItem.getId() == 0;

        // come through tree recursively and migrate each report or directory
        if( isReport )
        {
            // migrate report

            String reportName = reportItem.getReportName();
            if( isNameAcceptable( reportName, folder, false, log ) )
            {
                // copy file and store it to repository folder
                copyReportFile( reportName, folder, log, reportItem );
            }
        }
        else
        {
            // migrate directory
            String folderTitle = reportItem.getTitle();
            // A title that is rejected skips this node and its whole subtree.
            if( isNameAcceptable( folderTitle, folder, true, log ) )
            {
                // get folder of report task to which the sub-report task must be written
                if( isRoot )
                {
                    // write directory name for startFolder to physical file ".directoryName"
                    writeDirectoryProperties( getFolderPath( folder ), folderTitle, reportItem.getDescription(), log );
                }
                else
                {
                    // get or create folder with metadata
                    folder = getOrCreateFolder( folder, folderTitle, reportItem.getDescription(), log );
                }

                // go recursively trough all items
                for( ReportNode item : reportItem.getChildren() )
                {
                    // folder now points to the subfolder for this node's children only. Siblings
                    // of this node still use the folder that was passed in.
                    migrateReportItem( item, folder, log );
                }
            }
        }
    }


    /**
     * Checks if the given name is acceptable as file or folder name in CM repository i.e. checks if it contains disallowed
     * characters and/or if it contains at the end allowed file extension. If given name
     * is not valid and can not be corrected then a process failure will be logged and
     * <code>false</code> will be returned.
     *
     * @param name name to be checked
     * @param folder {@link CCFolder} repository folder to which the file or folder should be migrated
     * @param directory {@code boolean} indicating if this name belongs to folder or to report item
     * @param log {@link MigrationLog} collecting old and new more important names etc.
     * @return {@code true} if this name is acceptable, {@code false} otherwise
     */
    private boolean isNameAcceptable( String name, CCFolder folder, boolean directory, MigrationLog log )
    {
        // check if file or directory path contains disallowed characters and therefore not acceptable for CCFolder;
        // otherwise it's acceptable

        String fullPath = getFolderPath( folder ) + name;

        // check if file name has valid extension
        if( !directory && !name.toLowerCase().endsWith( ".rpt" ) && !name.toLowerCase().endsWith( ".xml" ) )
        {
            // report file extension is either not .rpt or .xml or does not exist and can not be corrected
            log.logProcessFailure( fullPath, directory );
            return false;
        }

        // check if file or directory name contains special characters and thus can not be handled in CM
        if( !Utils.isValidFileName( name, directory ) )
        {
            // try to correct invalid file or directory name
            boolean correctable = Utils.isValidFileName( directory ? toValidFolderName( name, folder )
                                            : toValidReportName( name, folder ), directory );
            // The corrected name is computed here only to test it. The actual renaming happens in
            // copyReportFile or getOrCreateFolder, which compute it again.
            if( !correctable )
            {
                // name is not valid and can not be corrected
                log.logProcessFailure( fullPath, directory );
                return false;
            }
        }
        return true;
    }


    /**
     * Copies report file to repository folder.
     *
     * @param reportName name of report file (report file name is relative path from source directory)
     * @param folder {@link CCFolder} repository directory or folder to which report file should
     *            be copied
     * @param log {@link MigrationLog} for old and new report names etc.
     * @param report {@link ReportNode} the reportTask node this report belongs to
     * @return {@link CCResource} that points to new report file in repository
     */
    private CCResource copyReportFile( String reportName, CCFolder folder, MigrationLog log, ReportNode report )
    {
        // copy file

        String sourceFile = sourceDirectory + File.separator + reportName;

        // get replaced correct report file name, if necessary
        String name = reportName;
        // Only the last path element is used for the destination, so reports from source
        // subdirectories land directly in the given folder. sourceFile keeps the full relative
        // path.
        reportName = new File( name ).getName();
        // Names with invalid characters are renamed. Valid names are copied under their own name,
        // even if a resource with that name already exists in the folder.
        if( Utils.doesFileNameContainInvalidCharacters( reportName ) )
        {
            reportName = toValidReportName( reportName, folder );
        }

        // copy report
        String destFile = getFolderPath( folder ) + reportName;
        if( FileUtils.exists( sourceFile ) )
        {
            try
            {
                FileUtils.copyFile( sourceFile, destFile );

                String folderPath = folder.getRelativePath();
                // The repository relative path may start with "/". It is stripped so the recorded
                // target is relative.
                folderPath = folderPath.startsWith( "/" ) ? folderPath.substring( 1, folderPath.length() ) : folderPath;
                // Copies into the repository root, whose relative path is empty, are not recorded
                // as moved.
                if( !folderPath.isEmpty() )
                {
                    // The mapping key is the bare file name, not the relative source path.
                    recordMovedFile( new File( name ).getName(), folderPath + File.separator + reportName );
                }
                log.logCopy( sourceFile, destFile, true );
            }
            catch( IOException e )
            {
                log.logCopy( sourceFile, destFile, false );
                log.logException( e );
                // After a failed copy, no metadata is set and the source is not queued for
                // cleanup, so it stays in the source directory.
                return null;
            }

            // set report file metadata if micro file marker does not exist (micro report file does not support metadata)
            if( !ZipMarker.hasInetMark( new File( destFile ) ) )
            {
                // A failure to write title and description is logged and does not undo the copy.
                // The source is still queued for cleanup.
                try
                {
                    ReportMigrator.setReportInfo( new File( destFile ), report.getTitle(), report.getDescription() );

                    log.logPatch( destFile, true );
                }
                catch( ReportException e )
                {
                    log.logPatch( destFile, false );
                    log.logException( e );
                }
            }

            // Cleanup resolves entries against the source directory, so the unstripped relative
            // name is stored. containsPath ignores case and separator style, so the same file is
            // never queued twice.
            if( !containsPath( migratedFileNames, name ) && !containsPath( printFileNames, name ) )
            {
                // remember the source file for cleanup unless it is already recorded or a print file
                migratedFileNames.add( name );
            }
        }
        else
        {
            // A missing source file is only logged. Migration of the remaining nodes continues.
            log.logCopyMissingSource( sourceFile );
        }

        return folder.getResource( reportName );
    }


    /**
     * Calculates valid repository-usable replacement for report file name, which contains
     * characters which can not be handled in CCFolder. CCFolder can handle them in
     * later versions and therefore file should maybe be renamed.
     *
     * @param name report file name (without path) to be clear, such that it can be handled in CCFolder
     * @param folder {@link CCFolder} object pointing to repository folder to which report file is supposed
     *            to be copied
     * @return calculated repository-usable replacement for report file name
     */
    private String toValidReportName( String name, CCFolder folder )
    {
        // take into consideration: file extension is also within filename

        if( name.length() == 4 )
        {
            return name;
        }

        // a name that consists of the extension length only is returned unchanged
        if( name.trim().length() == 4 )
        {
            return name;
        }

        // Trimming after the replacement can shorten the name down to the bare extension, which
        // the next check handles.
        name = Utils.replaceInvalidCharactersInFileName( name ).trim();

        // if only the extension length remains after replacing, prefix it with a text
        if( name.length() == 4 )
        {
            // For example, a name that reduces to ".rpt" becomes "ConvertedReportName.rpt".
            name = "ConvertedReportName" + name;
        }

        // check if report file name (at least) already exists in same folder in repository
        String fileName = name;
        int counter = 2;
        // Each collision adds a suffix to the name from the previous round, not to the original.
        // "Report.rpt" becomes "Report(2).rpt", then "Report(2)(3).rpt" if that also exists.
        while( folder.getResource( fileName ) != null )
        {
            // The last four characters are taken as the extension. isNameAcceptable only lets
            // names ending in ".rpt" or ".xml" through, so the extension is kept when renaming.
            int extensionIndex = fileName.length() - 4; // 4 - report file extension length
            String filenameWithoutExtension = fileName.substring( 0, extensionIndex );
            String extension = fileName.substring( extensionIndex, fileName.length() );
            fileName = filenameWithoutExtension + "(" + counter + ")" + extension;
            counter++;
        }

        return fileName;
    }


    /**
     * Gets folder with specified name folderName in specified folder repository
     * or creates this folder if it does not exist.
     *
     * @param folder {@link CCFolder} folder in which folder with specified name should
     *            be found or created if folder does not exist
     * @param folderName folder name to be created or to be found if it already exists
     * @param description description of new folder to be created
     * @param log {@link MigrationLog} for old and new names etc
     * @return {@link CCFolder} object that points to newly or existing created folder
     *         with name folderName in folder folder of repository
     * @throws IOException if directory can not be created
     */
    private CCFolder getOrCreateFolder( CCFolder folder, String folderName, String description, MigrationLog log ) throws IOException
    {
        // ensure that folderName does not contain characters not allowed for CCFolder
        String oldFolderName = folderName.trim();
        // The key is the lowercased parent relative path plus the trimmed title. "Sales" and
        // "SALES" under the same parent therefore share one entry.
        String folderNameKey = (folder.getRelativePath() + File.separator + oldFolderName).toLowerCase();

        boolean containsKey = this.folderNameMap.containsKey( folderNameKey );
        if( !containsKey
                && (oldFolderName.trim().isEmpty() || Utils.doesFileNameContainInvalidCharacters( oldFolderName )) )
        {
            // The converted name is stored so that a later source folder with the same key reuses
            // it. Without the map, toValidFolderName would find the folder created the first time
            // and return a "(2)" name, splitting one source folder into two repository folders.
            String newFolderName = toValidFolderName( oldFolderName, folder );
            this.folderNameMap.put( folderNameKey, newFolderName );
            containsKey = true;
        }

        // Titles that are valid and were never converted are used as they are and are not put into
        // the map.
        folderName = containsKey ? this.folderNameMap.get( folderNameKey ) : oldFolderName;

        // folder name already does not contain characters which are not allowed, therefore it can be written as metadata
        String parentPath = getFolderPath( folder );
        // An existing folder is reused as is. Its .directoryName is only written when the folder
        // is created here, so the title and description of a second source folder with the same
        // name are not applied.
        CCFolder subFolder = folder.getFolder( folderName );
        if( subFolder == null )
        {
            boolean returnValue;
            try
            {
                subFolder = folder.createFolder( folderName );
                returnValue = subFolder != null;
            }
            catch( RuntimeException e )
            {
                log.logCreateConverted( parentPath, oldFolderName, folderName, false );
                throw e;
            }

            log.logCreateConverted( parentPath, oldFolderName, folderName, returnValue );

            // check if directory has been created
            if( !returnValue )
            {
                throw new IOException(
                                       "Failed attempt to create repository folder: " + parentPath + folderName );
            }

            // The display title written to .directoryName is the original trimmed title, so the
            // repository shows the original characters while the physical directory uses the
            // converted name.
            writeDirectoryProperties( parentPath + folderName, oldFolderName, description, log );
        }
        return subFolder;
    }


    /**
     * Calculates valid repository-usable replacement for specified name of repository
     * folder which contains characters which can not be handled in CCFolder. CCFolder can
     * handle them in later versions and therefore the name should maybe be renamed.
     *
     * @param folderName folder name to be clear, such that it can be handled in CCFolder
     * @param folder {@link CCFolder} object pointing to repository folder in which specified folderName is
     *            supposed to be created
     * @return calculated repository-usable replacement for report file name
     */
    private String toValidFolderName( String folderName, CCFolder folder )
    {
        folderName = Utils.replaceInvalidCharactersInFileName( folderName ).trim();

        // folder name can not be empty
        if( folderName.isEmpty() )
        {
            // A title that is empty or consists only of replaced characters gets this fixed name.
            folderName = "Converted folder name";
        }

        // check if folder name does already exist in same folder in repository, and if so
        // add a unique number at the end of folder name
        String folderOriginalName = folderName;
        int counter = 2;
        while( folderExists( folderName, folder ) )
        {
            // Suffixes are built from the cleaned name each time: "X", then "X(2)", then "X(3)".
            folderName = folderOriginalName + "(" + counter + ")";
            counter++;
        }

        return folderName;
    }


    /**
     * Checks if folder with specified folder name exists in specified folder repository.
     *
     * @param folderName name of folder to be checked if it already exists in specified folder
     * @param folder {@link CCFolder} object that points to repository directory or folder in which
     *            existence of folder with specified folder name should be checked
     * @return <code>true</code> if folder with specified folder name exists in specified folder
     *         repository, <code>false</code> otherwise.
     */
    private boolean folderExists( String folderName, CCFolder folder )
    {
        return folder.getFolder( folderName ) != null;
    }


    /**
     * Creates (or writes to if already exists) new file in specified directory named {@code .directoryName}
     * and writes specified folder name <code>folderName</code> and the description as metadata. {@code .directoryName}
     * is metafile which tells CM which display name this directory has.
     *
     * @param directory directory in which .directoryName file should be created
     * @param folderName folder name to be written as metadata to file
     * @param description description which should be added as metadata to .directoryName file
     * @param log {@link MigrationLog} for old and new names etc.
     * @throws IOException if specified directory does not exist or is not writable
     */
    private void writeDirectoryProperties( String directory, String folderName, String description,
                                           MigrationLog log ) throws IOException
    {
        // Four key=value lines are written, German and English, each with the same title and
        // description. A null description is written as the text "null", because of string
        // concatenation.
        List<String> lines = new ArrayList<String>()
        {
            {
                // add title and description for German and English
                add( "de=" + folderName );
                add( "en=" + folderName );
                add( "de.description=" + description );
                add( "en.description=" + description );
            }
        };

        String path = directory + File.separator + ".directoryName";

        try
        {
            // An existing .directoryName is replaced with these lines.
            FileUtils.writeLines( path, lines );
            log.logCreate( path, true );
        }
        catch( IOException e )
        {
            log.logCreate( path, false );
            log.logException( e );
            throw e;
        }
    }


    /**
     * Gets String single entry platform specific path to repository folder to which
     * it points with trailing separator character at the end of entry.
     *
     * @param folder {@link CCFolder} object that points to repository folder for which
     *            path to this repository folder should be returned
     * @return {@code String} single entry - platform specific path to repository folder
     *         to which repository folder object points with trailing separator character at the
     *         end of entry
     */
    private String getFolderPath( CCFolder folder )
    {
        // The result always ends with a separator, so callers append a name directly, for example
        // getFolderPath( folder ) + name.
        return new File( folder.getLocation() ).getAbsolutePath() + File.separator;
    }


    /**
     * Grants access to all users within given folder, therefore the all users group
     * gets a permission on folder.
     *
     * @param folder {@link CCFolder} to which all users permission to access should be set
     */
    private void grantAllUsersAccess( CCFolder folder )
    {
        UserGroupKey key = UsersAndGroups.GROUP_ALLUSERS;
        UserGroupInfo info = UserGroupManager.getInstance().getGroup( key.getName(), key.getType() );
        // If the all-users group is not found, no permission is added and no error is raised.
        if( info != null )
        {
            GUID id = info.getID();
            // Permission 1 is granted to the group's id, with the same arguments as in
            // migrateDataSources.
            folder.getFolderPermissions().addPermission( 1, id, true );
        }
    }


    /**
     * Checks if given collector for summary of process is not null
     *
     * @param log {@link MigrationLog} collecting old and new more important names etc.
     * @throws IllegalArgumentException if collector is null
     */
    private void requireCollector( MigrationLog log )
    {
        if( log == null )
        {
            throw new IllegalArgumentException( "summary collector can not be null" );
        }
    }


    /**
     * Copies all report files (without their name paths) from the directory "Custom" of the specified source
     * directory to the specified source directory itself.
     *
     * @param log {@link MigrationLog} for old and new report names etc.
     * @throws IOException if something went wrong
     */
    public void migrateCustomFiles( MigrationLog log ) throws IOException
    {
        requireCollector( log );
        String directory = sourceDirectory + File.separator + "Custom";

        File customDir = new File( directory );
        // Without a Custom directory there is nothing to copy and nothing is queued for cleanup.
        if( !customDir.exists() )
        {
            // there is no custom directory for migration
            return;
        }

        // migrate report files without their name paths in front to parent directory of Custom foler
        for( File customFile : customDir.listFiles() )
        {
            String fileName = customFile.getName();
            // Only plain files directly inside Custom are taken, and the extension check is
            // case-sensitive here, unlike in isNameAcceptable. A file named "A.RPT" is left out.
            if( customFile.isFile() && (fileName.endsWith( ".rpt" ) || fileName.endsWith( ".xml" )) )
            {
                // The file is copied, not moved. The Custom copy is queued for cleanup instead.
                copyFile( customFile.getAbsolutePath(), sourceDirectory + File.separator + fileName, log );

                // The mapping records Custom/x.rpt -> x.rpt. mergeSwappedPaths later joins it with
                // the target the root copy gets.
                recordMovedFile( "Custom" + File.separator + fileName, fileName );

                // add copied file in Custom folder as file which must be cleaned up later
                this.migratedFileNames.add( "Custom" + File.separator + customFile.getName() );
            }
        }
    }


    /**
     * Migrate all configured print files from the specified source directory to print directory in repository.
     *
     * @param folder {@link CCFolder} object that points to the repository folder next to which the "print" directory
     *            should be placed
     * @param log {@link MigrationLog} for old and new report names etc.
     * @throws IOException if something went wrong
     */
    public void migratePrintFiles( CCFolder folder, MigrationLog log ) throws IOException
    {
        requireCollector( log );

        // the print directory is placed in the parent directory of the repository folder

        File parent = new File( getFolderPath( folder ) );
        // getFolderPath ends with a separator, which File drops, so getParent is the parent of the
        // repository folder. For a folder at /data/reports, this gives /data/print.
        String printDirectory = parent.getParent() + File.separator + "print";

        createDirectoryIfMissing( printDirectory, log );

        // migrate print files
        for( String printFile : this.printFileNames )
        {
            String sourceFile = sourceDirectory + File.separator + printFile;
            String destFile = printDirectory + File.separator + printFile;

            // move to new print directory
            if( Files.isRegularFile( Paths.get( sourceFile ) ) )
            {
                // Configured print files that are missing or not regular files are skipped without
                // a log entry.
                moveFile( sourceFile, destFile, log );
            }
        }

        // grant group 'All' permission on print directory
        PermissionUrlObject permissionObject = new PermissionUrlObject();
        UserGroupKey allKey = UsersAndGroups.GROUP_ALLUSERS;
        UserGroupInfo allGroup = UserGroupManager.getInstance().getGroup( allKey.getName(), allKey.getType() );
        // The print directory is addressed by its file URL rather than as a CCFolder, so its
        // permission is written through PermissionJsonUtils. Nothing is written if the all-users
        // group is not found.
        if( allGroup != null )
        {
            permissionObject.addRolePermission( allGroup.getID(), 1 );
            URL printFilePerm = new File( printDirectory ).toURI().toURL();
            PermissionJsonUtils.writePermission( permissionObject, printFilePerm );
        }
    }


    /**
     * Creates "reportDataSources" directory in repository folder and moves all data source files to this directory.
     *
     * @param folder {@link CCFolder} object that points to the repository folder to which all data source files
     *            should be placed to directory "reportDataSources"
     * @param log {@link MigrationLog} for old and new report names etc.
     * @throws IOException if something went wrong
     */
    public void migrateDataSources( CCFolder folder, MigrationLog log ) throws IOException
    {
        requireCollector( log );

        // container of data source files is a folder named "reportDataSources", not relative to report file

        String dataSourceDirectory = getFolderPath( folder ) + File.separator + "reportDataSources";

        // Unlike print files, every configured data source must exist. moveFile throws
        // FileNotFoundException, and the remaining files are not moved.
        createDirectoryIfMissing( dataSourceDirectory, log );

        // migrate data source files
        for( String dataSourceFile : this.dataSourceFileNames )
        {
            // move to report data source directory
            moveFile( sourceDirectory + File.separator + dataSourceFile,
                      dataSourceDirectory + File.separator + dataSourceFile, log );

            // Only data source names ending in ".rpt" or ".xml" end up in the mapping;
            // recordMovedPath drops the others.
            recordMovedFile( dataSourceFile, "reportDataSources" + File.separator + dataSourceFile );
        }

        // set group permission
        CCFolder dataSourceFolder = folder.getFolder( "reportDataSources" );
        // The folder is looked up through the repository after the physical directory has been
        // created. Permission is set only if the repository returns it.
        if( dataSourceFolder != null )
        {
            UserGroupKey key = UsersAndGroups.GROUP_ALLUSERS;
            UserGroupInfo info = UserGroupManager.getInstance().getGroup( key.getName(), key.getType() );
            if( info != null )
            {
                GUID id = info.getID();
                dataSourceFolder.getFolderPermissions().addPermission( 1, id, true );
            }
        }
    }


    /**
     * Creates directory with specified path if directory does not exist.
     *
     * @param directory path to directory, which should be created if it does not exist
     * @param log {@link MigrationLog} for old and new names etc.
     * @throws IOException if directory does not exists or could not be created
     */
    private void createDirectoryIfMissing( String directory, MigrationLog log ) throws IOException
    {
        // Any existing entry at this path is accepted, including a regular file.
        if( !FileUtils.exists( directory ) )
        {
            try
            {
                FileUtils.createDirectory( directory );
                log.logCreate( directory, true );
            }
            catch( IOException e )
            {
                log.logCreate( directory, false );
                log.logException( e );
                throw e;
            }
        }
    }


    /**
     * Deletes specified file.
     *
     * @param filePath path to file which should be deleted
     * @param log {@link MigrationLog} for old and new names etc.
     */
    private void deleteFile( String filePath, MigrationLog log )
    {
        // Failures are logged and not thrown, so cleanup and directory removal continue with the
        // next entry.
        try
        {
            FileUtils.delete( filePath );
            log.logDelete( filePath, true );
        }
        catch( IOException e )
        {
            log.logDelete( filePath, false );
            log.logException( e );
        }
    }


    /**
     * Copies file to destination path and then deletes old file (moves file).
     *
     * @param sourceFile path to source file which should be copied and afterwards deleted
     * @param destFile path to destination, where copy of file should be stored,
     *            if not exists then this file will be created
     * @param log {@link MigrationLog} for old and new method entry names etc.
     * @throws IOException if file was copied but could not be deleted or if something
     *             went generally wrong
     */
    private void moveFile( String sourceFile, String destFile, MigrationLog log ) throws IOException
    {
        // A missing source is an error here, unlike in copyReportFile, where it is only logged.
        if( FileUtils.exists( sourceFile ) )
        {
            try
            {
                FileUtils.copyFile( sourceFile, destFile );
            }
            catch( IOException e )
            {
                log.logMove( sourceFile, destFile, false, false );
                log.logException( e );
                throw e;
            }

            // Deletion happens only after a successful copy. If deletion fails, the file exists in
            // both places and the exception is thrown.
            try
            {
                FileUtils.delete( sourceFile );
                log.logMove( sourceFile, destFile, true, true );
            }
            catch( IOException e )
            {
                log.logMove( sourceFile, destFile, true, false );
                log.logException( e );
                throw e;
            }
        }
        else
        {
            log.logMoveMissingSource( sourceFile );
            throw new FileNotFoundException( sourceFile );
        }
    }


    /**
     * Copies file to destination path (copies file).
     *
     * @param sourceFile path to source file which should be copied
     * @param destFile path to destination, where copy of file should be stored,
     *            if not exists then this file will be created
     * @param log {@link MigrationLog} for old and new method entry names etc.
     * @throws IOException if something went generally wrong
     */
    private void copyFile( String sourceFile, String destFile, MigrationLog log ) throws IOException
    {
        if( FileUtils.exists( sourceFile ) )
        {
            try
            {
                FileUtils.copyFile( sourceFile, destFile );
                log.logCopy( sourceFile, destFile, true );
            }
            catch( IOException e )
            {
                log.logCopy( sourceFile, destFile, false );
                log.logException( e );
                throw e;
            }
        }
        else
        {
            log.logCopyMissingSource( sourceFile );
            throw new FileNotFoundException( sourceFile );
        }
    }


    /**
     * Deletes all migrated report files from source directory. Afterwards deletes the "Custom" folder
     * of the source directory if it only contains "readme.txt".
     *
     * @param log {@link MigrationLog} to log deleted report files and problems
     */
    public void cleanup( MigrationLog log )
    {
        requireCollector( log );

        for( String reportName : this.migratedFileNames )
        {
            deleteFile( sourceDirectory + File.separator + reportName, log );
        }

        // delete "Custom" folder if only the readme file is left
        String customDirectory = sourceDirectory + File.separator + "Custom";

        File customFolder = new File( customDirectory );
        if( !customFolder.exists() )
        {
            return;
        }

        File[] customFiles = customFolder.listFiles();

        // The Custom directory is removed only if its single remaining entry is readme.txt,
        // ignoring case. Any other leftover keeps it.
        if( customFiles.length == 1 && customFiles[0].getName().toLowerCase().equals( "readme.txt" ) )
        {
            deleteFile( customFiles[0].getPath(), log );
            deleteFile( customDirectory, log );
        }
    }


    /**
     * Deletes the source directory with all its content if it exists.
     *
     * @param log {@link MigrationLog} to log problems
     */
    public void removeSourceDirectory( MigrationLog log )
    {
        if( FileUtils.isDirectory2( sourceDirectory ) )
        {
            try
            {
                FileUtils.deleteRecursively( sourceDirectory );
            }
            catch( IOException e )
            {
                // The failure is logged with the directory path in place of the original exception
                // and is not thrown.
                log.logException( new IOException( "Directory could not be removed correctly: " + sourceDirectory ) );
            }
        }
    }


    /**
     * Moves all source reports selected by the task path migrator to a folder "_hidden"
     * next to the existing report structure.
     *
     * @param folder the root folder to store the reports
     * @param taskPathMigrator the task path migrator after scheduleTasks.xml migration
     * @param log the {@link MigrationLog}
     * @throws IOException if moving the reports failed
     */
    public void migrateHiddenReports( CCFolder folder, ReportTaskPathMigrator taskPathMigrator, MigrationLog log )
                    throws IOException
    {
        Path source = Paths.get( sourceDirectory );
        List<Path> localReportPaths = new ArrayList<Path>()
        {
            {
                addAll( FileUtils.findFilesWithSuffix( source, ".rpt" ) );
                addAll( FileUtils.findFilesWithSuffix( source, ".xml" ) );
            }
        };

        localReportPaths = taskPathMigrator.filterReferencedReports( localReportPaths );
        // The filtered absolute paths are made relative to the source directory, so they keep
        // their subdirectories below "_hidden".
        List<Path> reportPaths = FileUtils.relativizePaths( source, localReportPaths );
        moveFilesToFolder( reportPaths, "_hidden", folder, log );
    }


    /**
     * Moves all source reports which are referneced by addons to a folder "_hidden" next to the existing report
     * structure.
     *
     * @param addonConfigs the list of {@link AddonConfig}
     * @param folder the root folder to store the reports
     * @param reportPathReplacer the report link replacer (needed to get the linked reports were migrated).
     * @param log the {@link MigrationLog}
     * @throws IOException if moving the reports failed
     */
    public void migrateHiddenAddonReports( List<AddonConfig> addonConfigs, CCFolder folder,
                                           ReportLinkPatcher reportPathReplacer, MigrationLog log ) throws IOException
    {
        List<Path> reportPaths = new ArrayList<Path>()
        {
            {
                Path source = Paths.get( sourceDirectory );
                addAll( FileUtils.findRelativeFilesWithSuffix( source, ".rpt" ) );
                addAll( FileUtils.findRelativeFilesWithSuffix( source, ".xml" ) );
            }
        };

        List<Path> addonPaths = new ArrayList<>();
        for( AddonConfig path : addonConfigs )
        {
            String reportPath = reportPathReplacer.getReportPath( path );
            try
            {
                // Addon report paths that cannot be parsed as a path are skipped.
                addonPaths.add( Paths.get( reportPath ) );
            }
            catch( InvalidPathException e )
            {
                // the path is not valid
            }
        }

        ArrayList<Path> hiddenReportPaths = new ArrayList<>();
        for( Path reportPath : reportPaths )
        {
            // Path equality is exact, so only an addon path equal to a report's path relative to
            // the source directory selects that report.
            if( addonPaths.contains( reportPath ) )
            {
                hiddenReportPaths.add( reportPath );
            }
        }

        moveFilesToFolder( hiddenReportPaths, "_hidden", folder, log );
    }


    /**
     * Create a folder in the new report folder and move all source reports to it.
     *
     * @param paths the paths to move
     * @param folderName the name of the new folder
     * @param folder the report folder in the report structure
     * @param log the {@link MigrationLog}
     * @throws IOException if moving files fails
     */
    private void moveFilesToFolder( List<Path> paths, String folderName, CCFolder folder, MigrationLog log )
                    throws IOException
    {
        requireSourceExists( log );
        String repositoryPath = getFolderPath( folder );

        String destFolderPath = repositoryPath + folderName;
        createDirectoryIfMissing( destFolderPath, log );
        for( Path path : paths )
        {
            String sourceFile = sourceDirectory + File.separator + path.toString();
            String destFile = destFolderPath + File.separator + path.toString();
            // The parent directories below the destination folder are created first, so the copy
            // has a directory to land in.
            createParentDirectories( path, Paths.get( destFolderPath ), log );
            moveFile( sourceFile, destFile, log );

            // For example, "sub/a.rpt" is recorded as moved to "_hidden/sub/a.rpt".
            Path movedPath = Paths.get( folderName ).resolve( path.toString() );
            recordMovedFile( path.toString(), movedPath.toString() );
        }
    }


    /**
     * Creates the parent directories of <code>path</code> below the targetBase.
     *
     * @param path the path to make parent directories for
     * @param targetBase the target base to create the directories in
     * @param log the {@link MigrationLog}
     * @throws IOException when creating the directory failed
     */
    private void createParentDirectories( Path path, Path targetBase, MigrationLog log ) throws IOException
    {
        List<Path> folders = new ArrayList<>();
        Path folder = path;
        // Parents are inserted at the front, so the outermost one is created first. For
        // "a/b/c.rpt" under base T, T/a is created, then T/a/b. The file itself is never created
        // as a directory.
        while( (folder = folder.getParent()) != null )
        {
            folders.add( 0, targetBase.resolve( folder ) );
        }
        for( Path folderToCreate : folders )
        {
            createDirectoryIfMissing( folderToCreate.toString(), log );
        }
    }


    /**
     * All files within the source structure get moved to a folder "_hidden" next to the existing report structure.
     *
     * @param folder the {@link CCFolder} for the reports
     * @param log the {@link MigrationLog} to track the move
     * @throws IOException when files can not be moved
     */
    public void moveAllToHidden( CCFolder folder, MigrationLog log ) throws IOException
    {
        requireSourceExists( log );
        String repositoryPath = getFolderPath( folder );
        String destFolderPath = repositoryPath + File.separator + "_hidden";
        Path sourcePath = Paths.get( sourceDirectory );
        Path targetPath = Paths.get( destFolderPath );
        // Walking the source tree while writing into a directory below it would visit the files
        // just moved, so this case is rejected before anything is touched.
        if( targetPath.startsWith( sourcePath ) )
        {
            throw new IllegalStateException( "cannot move files to my own descendants: source=" + sourcePath
                                             + " target=" + targetPath );
        }
        Files.walkFileTree( sourcePath, new SimpleFileVisitor<Path>()
        {
            @Override
            public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException
            {
                Path relativeFile = sourcePath.relativize( file );
                Path destFile = targetPath.resolve( relativeFile );
                moveFile( file.toString(), destFile.toString(), log );

                Path relativeSourceFile = sourcePath.relativize( file );
                Path relativedMovedFile = Paths.get( "_hidden" ).resolve( relativeSourceFile );
                recordMovedFile( relativeSourceFile.toString(), relativedMovedFile.toString() );

                return FileVisitResult.CONTINUE;
            }


            @Override
            public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attrs ) throws IOException
            {
                // skip .index directories and a source root which is empty or only contains .index
                boolean isIndex = ".index".equals( dir.getFileName().toString().toLowerCase() );
                boolean isSourceRoot = dir.equals( sourcePath );
                boolean isEmptyRoot = isSourceRoot && FileUtils.isEmptyDirectory( dir );
                boolean isOnlyIndexRoot = isSourceRoot && FileUtils.isOnlyEntryNamed( dir, ".index" );
                // Nothing is created for a skipped root. An empty source therefore does not even
                // produce the "_hidden" directory.
                if( isIndex || isEmptyRoot || isOnlyIndexRoot )
                {
                    return FileVisitResult.SKIP_SUBTREE;
                }

                // Each visited directory is mirrored under the target before its files are
                // visited, so moveFile always finds the parent directory.
                Path relativeDir = sourcePath.relativize( dir );
                Path destDir = targetPath.resolve( relativeDir );
                createDirectoryIfMissing( destDir.toString(), log );

                return FileVisitResult.CONTINUE;
            }


            @Override
            public FileVisitResult postVisitDirectory( Path dir, IOException exc ) throws IOException
            {
                // A failure while listing the directory is rethrown, which ends the whole walk.
                // Files moved so far stay moved.
                if( exc == null )
                {
                    // Subdirectories are removed after their content has been moved. The source
                    // root itself is kept. deleteFile only logs a failure, so a directory that
                    // cannot be removed, such as one still holding a skipped .index, does not stop
                    // the walk.
                    if( !dir.equals( sourcePath ) )
                    {
                        deleteFile( dir.toString(), log );
                    }

                    return FileVisitResult.CONTINUE;
                }
                else
                {
                    // directory iteration failed
                    throw exc;
                }
            }
        } );
    }


    /**
     * Writes the new moved path into the pathMapping. Does only store {@code .rpt} and {@code .xml} files.
     *
     * @param sourceName the source path
     * @param destinationName the destination path
     */
    private void recordMovedFile( String sourceName, String destinationName )
    {
        recordMovedPath( Paths.get( sourceName ), Paths.get( destinationName ) );
    }


    /**
     * Writes the new moved path into the {@link #movedPaths}. Does only store {@code .rpt} and {@code .xml} files.
     *
     * @param sourcePath the source path
     * @param targetPath the destination path
     */
    private void recordMovedPath( Path sourcePath, Path targetPath )
    {
        // The first recorded target for a source wins. Later moves of the same relative source
        // path do not overwrite it.
        if( movedPaths.containsKey( sourcePath ) )
        {
            // keep the first recorded target
            return;
        }
        // Only store .rpt and .xml files
        boolean isSourceRpt = sourcePath.toString().endsWith( ".rpt" ) && targetPath.toString().endsWith( ".rpt" );
        boolean isSourceXml = sourcePath.toString().endsWith( ".xml" ) && targetPath.toString().endsWith( ".xml" );
        // Source and target must end in the same extension, and the check is case-sensitive.
        // "A.RPT" and data source files with other endings are therefore never recorded.
        if( isSourceRpt || isSourceXml )
        {
            movedPaths.put( sourcePath, targetPath );
        }
    }


    /**
     * Get the path mapping for these initializer. All recorded reports, the print files and their new paths will be
     * returned. The directory/file may not exist. Without bases the source path does not contain the sourceDirectory
     * path and the target path does not contain the folder path.
     *
     * @param sourceBase the source base to resolve the sources against, or null to return the relative mapping
     * @param targetBase the target base to resolve the targets against, or null to return the relative mapping
     * @return a Map with the source report path (key) and new report path (value).
     */
    public Map<Path, Path> getPathMapping( Path sourceBase, Path targetBase )
    {

        Map<Path, Path> pathMap = new HashMap<>();

        // Add recorded moved files
        pathMap.putAll( this.movedPaths );

        // Add moved print paths
        for( String print : this.printFileNames )
        {
            Path sourcePath = Paths.get( print );
            Path movedPrintFile = Paths.get( "print", print );
            // A print file that was already recorded as moved keeps that target. Only unrecorded
            // print files get the default "print/<name>" target.
            if( !pathMap.containsKey( sourcePath ) )
            {
                pathMap.put( sourcePath, movedPrintFile );
            }
        }

        // Merging happens on relative paths, before the bases are applied, because the recorded
        // sources and targets are compared to each other in relative form.
        pathMap = mergeSwappedPaths( pathMap );

        // Bases are applied only when both are given. If either is null, the relative mapping is
        // returned.
        if( sourceBase != null && targetBase != null )
        {
            Map<Path, Path> withBase = new HashMap<>();
            for( Entry<Path, Path> entry : pathMap.entrySet() )
            {
                Path base = sourceBase;
                Path source = base != null ? sourceBase.resolve( entry.getKey() ) : entry.getKey();
                Path original = entry.getValue();
                Path pathWithBase = original;
                if( targetBase != null )
                {
                    // Print files are moved to outside the report folder!
                    Path parentPrint = Paths.get( "print", original.getFileName().toString() );
                    // The print directory lies beside the report folder, not inside it. With
                    // targetBase /data/reports, "print/x.rpt" becomes /data/print/x.rpt, while
                    // "sub/a.rpt" becomes /data/reports/sub/a.rpt.
                    pathWithBase =
                                    original.equals( parentPrint ) ? targetBase.getParent().resolve( original )
                                                    : targetBase.resolve( original );
                }
                withBase.put( source, pathWithBase );
            }
            pathMap = withBase;
        }

        return pathMap;
    }


    /**
     * Merge paths where the source/key is equals to another target/value: the other entry's key gets the value of
     * this entry, which keeps its own value. Each entry is merged at most once.
     * 
     * @param pathMap the current path map with all moves
     * @return a new map with all entries and swapped entries merged
     */
    private Map<Path, Path> mergeSwappedPaths( Map<Path, Path> pathMap )
    {
        // Fix swapped paths
        Map<Path, Path> swapFixedPathMap = new HashMap<>();
        List<Entry<Path, Path>> swapped = new ArrayList<>(); // entries which have to be skipped
        // A source that equals another entry's target means the file was moved twice. For example,
        // migrateCustomFiles records Custom/x.rpt -> x.rpt, and copying x.rpt into folder "sub"
        // records x.rpt -> sub/x.rpt. This entry (x.rpt -> sub/x.rpt) finds Custom/x.rpt -> x.rpt.
        // The result is Custom/x.rpt -> sub/x.rpt, and x.rpt -> sub/x.rpt is kept. Map.Entry
        // equality compares key and value, so the swapped list matches entries by content.
        for( Entry<Path, Path> entry : pathMap.entrySet() )
        {
            if( swapped.contains( entry ) )
            {
                // has been merged before
                continue;
            }
            Path sourceFile = entry.getKey();
            // Search for an entry whose target is this source
            for( Entry<Path, Path> entry2 : pathMap.entrySet() )
            {
                if( entry.equals( entry2 ) || swapped.contains( entry2 ) )
                {
                    // Ignore
                    continue;
                }
                if( sourceFile.equals( entry2.getValue() ) )
                {
                    // Source == existing target -> the other key gets the value of this entry
                    swapFixedPathMap.put( entry2.getKey(), entry.getValue() );
                    // Prevent to store swapped paths as individual entries
                    swapped.add( entry );
                    // Both entries are marked so that neither is merged a second time and the loop
                    // below does not put them back in their old form.
                    swapped.add( entry2 );
                    // Keep the key and value of entry
                    swapFixedPathMap.put( entry.getKey(), entry.getValue() );
                    break;
                }
            }
        }
        // Entries not involved in any merge are copied unchanged. Merged ones were already put in
        // the loop above.
        for( Entry<Path, Path> entry : pathMap.entrySet() )
        {
            if( swapped.contains( entry ) )
            {
                // already added as merged path
                continue;
            }
            swapFixedPathMap.put( entry.getKey(), entry.getValue() );
        }
        return swapFixedPathMap;
    }


    /**
     * Checks if source directory exists.
     *
     * @param log the {@link MigrationLog} to log the problem
     * @throws IOException if source directory does not exists
     */
    private void requireSourceExists( MigrationLog log ) throws IOException
    {
        if( !FileUtils.isDirectory2( sourceDirectory ) )
        {
            // source directory does not exist
            IOException e = new IOException( "Source directory does not exist: " + sourceDirectory );
            log.logException( e );
            throw e;
        }
    }


    /**
     * Moves the reports of the source directory whose version in "reportHistory.properties" of
     * <code>historyDirectory</code> is at least 8 to the folder "New Reports" of the given folder.
     *
     * @param folder the folder to migrate the reports to
     * @param historyDirectory the directory where the file reportHistory.properties can be found
     * @param log the {@link MigrationLog}
     * @throws IOException if the report history could not be read or the reports could not be moved
     */
    public void migrateReportHistory( CCFolder folder, File historyDirectory, MigrationLog log ) throws IOException
    {
        requireCollector( log );

        final Properties reportHistory = new Properties();
        // A missing reportHistory.properties throws FileNotFoundException here, before any report
        // is moved.
        FileInputStream fileInputStream = new FileInputStream( new File( historyDirectory, "reportHistory.properties" ) );
        reportHistory.load( fileInputStream );
        fileInputStream.close();

        final Path folderPath = Paths.get( getFolderPath( folder ) );
        final Path newReportsPath = folderPath.resolve( "New Reports" );
        final Path sourcePath = Paths.get( sourceDirectory );
        // A maximum depth of 1 limits the visit to entries directly inside the source directory.
        // Nothing below a subdirectory is moved.
        Files.walkFileTree( sourcePath, Collections.emptySet(), 1, new SimpleFileVisitor<Path>()
        {
            @Override
            public FileVisitResult visitFile( Path path, BasicFileAttributes attrs ) throws IOException
            {
                // The history is looked up by bare file name. The value is read as a version, and
                // only a major version of 8 or above is moved; for example "8.1" is moved and
                // "7.5" stays.
                String majorVersion = reportHistory.getProperty( path.getFileName().toString() );
                if( new Version( majorVersion ).getMajor() < 8 )
                {
                    return FileVisitResult.CONTINUE;
                }

                Path relPath = sourcePath.relativize( path );
                Path target = newReportsPath.resolve( relPath );
                // This creates "New Reports" on the first moved file and does nothing for later
                // ones.
                Files.createDirectories( target.getParent() );
                moveFile( path.toString(), target.toString(), log );

                Path moveSource = sourcePath.relativize( path );
                // Like the other recorded entries, the mapping value is relative to the folder,
                // for example "New Reports/a.rpt".
                Path moveTarget = folderPath.relativize( target );
                recordMovedPath( moveSource, moveTarget );

                return FileVisitResult.CONTINUE;
            }
        } );
    }
}
