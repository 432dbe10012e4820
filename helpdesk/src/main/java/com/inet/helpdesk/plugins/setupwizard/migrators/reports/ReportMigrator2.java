/*
 * Migrates helpdesk report files (.rpt and .dataview) between a directory of shipped reports, a
 * local target directory and the report Drive during setup. A report that carries the mark tested
 * by ReportMarkChecker counts as original. One without it counts as user-made and gets
 * ReportPatcher's username and resource-table patches, and any failures are gathered into one step
 * warning. migrateReports patches and prunes the Drive first, then overwrites only marked entries
 * with shipped files, and adds unknown shipped files under "New Reports" when
 * reportHistory.properties gives them a newer version. The recursive helpers visitReports and
 * forEachReportEntry walk disk and Drive trees and pass on only .rpt and .dataview files.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.reports;

import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.feature.Permission;
import com.inet.drive.api.feature.Permissions;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.UsersAndGroups;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class ReportMigrator2
{
  /**
   * File names matched exactly and case-sensitively against a bare file name, whatever folder it
   * sits in. migrateReports deletes matching Drive entries and deleteDeprecatedReports deletes
   * matching files on disk.
   */
  public static final List<String> DEPRECATED_REPORTS = Arrays.asList("ProtokollSrv.rpt",
                                                                      "ProtokollSrvError.rpt",
                                                                      "grafisch_DispatcherAbrechnung.rpt",
                                                                      "Geraet.rpt",
                                                                      "enduser_inquirydetails.rpt",
                                                                      "enduser_listofinquiries.rpt",
                                                                      "Wissensbasis_Artikel.rpt",
                                                                      "GeraeteUser.rpt",
                                                                      "GeraeteTypen.rpt",
                                                                      "Lizenzen.rpt",
                                                                      "SLAs.rpt",
                                                                      "Verkaeufer.rpt",
                                                                      "ProtokollError.rpt",
                                                                      "Protokoll.rpt",
                                                                      "Workflow.rpt");

  /**
   * Names of reports whose print-directory copy copyReports installs in the target, and which
   * importReports also saves into the target path. Filled once in the static block; contains() is
   * a linear scan.
   */
  public static final List<String> PATCHED_REPORTS = new ArrayList<>();

  static
  {
    PATCHED_REPORTS.add("AnfragenListe.rpt");
    PATCHED_REPORTS.add("Auftrag_detail.rpt");
    PATCHED_REPORTS.add("AktionenListe.rpt");
    PATCHED_REPORTS.add("BenutzerJeKundeAlpha.rpt");
    PATCHED_REPORTS.add("Berechtigungen.rpt");
    PATCHED_REPORTS.add("BetreffsListe.rpt");
    PATCHED_REPORTS.add("GebaeudeListe.rpt");
    PATCHED_REPORTS.add("PrioritaetenListe.rpt");
    PATCHED_REPORTS.add("RessourcenListe.rpt");
    PATCHED_REPORTS.add("UserList.rpt");

    // Also listed in DEPRECATED_REPORTS: migrateReports deletes it from the Drive before any patch
    // check, while copyReports and importReports, which never consult that list, still copy it.
    PATCHED_REPORTS.add("Protokoll.rpt");
  }

  /**
   * Patches in place every unmarked report under originalReports. An IOException from any report
   * ends the whole pass silently, so later reports stay unpatched and the warning for names
   * gathered so far is never issued.
   */
  public void patchReports( File originalReports )
  {
    try
    {
      SetupLogger.LOGGER.info( "[Reports] Patch custom reports in " + originalReports.getName() );
      List<File> unpatchable = new ArrayList<>();
      // A lambda works here because ReportVisitor has a single method, and that method may throw
      // IOException, so ReportSource.fromFile and the patchers can throw inside it.
      visitReports( originalReports, reportFile ->
      {
        ReportSource source = ReportSource.fromFile( reportFile );
        if( !ReportMarkChecker.hasMark( source ) )
        {
          SetupLogger.LOGGER.info( "[Reports] Patch " + source.getName() );
          int usernamesResult = ReportPatcher.patchUsernames( source );
          int ressourceResult = ReportPatcher.patchRessourceTable( source );
          // Both patchers always run before this check; -1 from either one counts as failure, and
          // other return values are not inspected.
          if( usernamesResult == -1 || ressourceResult == -1 )
          {
            unpatchable.add( reportFile );
          }
        }
      } );
      // verify that we could patch the reports
      if( !unpatchable.isEmpty() )
      {
        // Joins with an empty prefix and suffix, e.g. "A.rpt, B.rpt".
        String names = unpatchable.stream().map( File::getName ).collect( Collectors.joining( ", ", "", "" ) );
        // The message is built lazily by the supplier; names is effectively final, so the lambda
        // can capture it.
        StepExecutionWarnings.get().warn( () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "ReportPatch.reportWarning", names ) );
      }
    }
    catch( IOException e )
    {
      // ignored
    }
  }


  /**
   * Runs three phases in order: walk the Drive to delete deprecated and patch unmarked reports,
   * drop folders left with only metadata, then reconcile shipped files against the names found.
   * reportHistory.properties must exist in originalReports, otherwise a FileNotFoundException is
   * thrown before anything on the Drive changes.
   */
  public void migrateReports( File originalReports, Version currentVersion ) throws IOException
  {
    Drive drive = Drive.getInstance();
    DriveEntry currentReportsDir = drive.resolve( "" );

    // A set, so a folder holding several deprecated reports is checked once.
    Set<DriveEntry> deletedDirectories = new HashSet<>();
    List<DriveEntry> unpatchable = new ArrayList<>();
    // Every kept report, mapped to TRUE if it carried the mark (replace it later) or FALSE if it
    // was user-made (leave it).
    Map<DriveEntry, Boolean> entries = new HashMap<>();
    Properties reportHistory = new Properties();
    try (FileInputStream fis = new FileInputStream( new File( originalReports, "reportHistory.properties" ) ))
    {
      reportHistory.load( fis );
    }
    // An IOException on one entry is logged and the walk goes on with the next entry.
    forEachReportEntry( currentReportsDir, reportEntry ->
    {
      try
      {
        String name = reportEntry.getName();
        if( DEPRECATED_REPORTS.contains( name ) )
        {
          // The parent is recorded before the delete, while the entry can still report it.
          deletedDirectories.add( reportEntry.getParent() );
          // delete original files
          SetupLogger.LOGGER.info( String.format( "[Reports] Delete deprecated report %s.", name ) );
          reportEntry.delete( null );
        }
        else
        {
          ReportSource source = ReportSource.fromDriveEntry( reportEntry );
          if( !ReportMarkChecker.hasMark( source ) )
          {
            SetupLogger.LOGGER.info( "[Reports] Patch " + name );
            int usernamesResult = ReportPatcher.patchUsernames( source );
            int ressourceResult = ReportPatcher.patchRessourceTable( source );
            if( usernamesResult == -1 || ressourceResult == -1 )
            {
              unpatchable.add( reportEntry );
            }
            // FALSE is stored even when patching failed, so an unpatchable user report is still
            // kept from being overwritten.
            entries.put( reportEntry, Boolean.FALSE );
          }
          else
          {
            entries.put( reportEntry, Boolean.TRUE );
          }
        }
      }
      catch( IOException e )
      {
        SetupLogger.LOGGER.error( e );
      }
    } );
    // Runs only after the whole walk, so a folder is removed only if nothing but its metadata files
    // is left in it. Only the direct parents of deleted entries are checked, not their ancestors.
    for( DriveEntry deletedDirectory : deletedDirectories )
    {
      Folder folder = deletedDirectory.getFeature( Folder.class );
      List<? extends DriveEntry> children = folder == null ? null : folder.getChildren();
      // allMatch is true on an empty list, so a folder with no children left is removed as well.
      // Metadata children are deleted before the folder itself.
      if( children != null && children.stream().allMatch( child -> ".directoryName".equals( child.getName() ) || ".inet.permissions".equals( child.getName() ) ) )
      {
        try
        {
          for( DriveEntry child : children )
          {
            child.delete( null );
          }
          deletedDirectory.delete( null );
        }
        catch( IOException e )
        {
          SetupLogger.LOGGER.error( e );
        }
      }
    }
    // verify that we could patch the reports
    if( !unpatchable.isEmpty() )
    {
      String names = unpatchable.stream().map( DriveEntry::getName ).collect( Collectors.joining( ", ", "", "" ) );
      StepExecutionWarnings.get().warn( () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "ReportPatch.reportWarning", names ) );
    }

    // Shipped files are matched to Drive entries by decoded file name alone, ignoring case and
    // folder.
    visitReports( originalReports, new ReportVisitor()
    {
      @Override
      public void doForReport( File report ) throws IOException
      {
        boolean foundReport = false;
        // Scans all entries for each shipped file without stopping at the first hit. A shipped
        // "Liste.rpt" therefore matches both "/A/Liste.rpt" and "/B/liste.rpt", and each is
        // handled by its own flag.
        for( Map.Entry<DriveEntry, Boolean> entry : entries.entrySet() )
        {
          DriveEntry reportEntry = entry.getKey();
          String name = reportEntry.getName();
          if( name.equalsIgnoreCase( ReportMigrator.decodePathString( report.getName() ) ) )
          {
            if( entry.getValue() )
            {
              try (InputStream serverIs = new FileInputStream( report ))
              {
                Content content = reportEntry.getFeature( Content.class );
                // Overwrites the content of the existing entry in place, so its location and the
                // entry itself are kept.
                content.setInputStream( serverIs, null );
              }
              SetupLogger.LOGGER.info( String.format( "[Reports] REPLACED report %s because is original.", name ) );
            }
            else
            {
              SetupLogger.LOGGER.info( String.format( "[Reports] LEAVE report %s because is not original.", name ) );
            }
            foundReport = true;
          }
        }
        // No Drive entry has this name, so the report is either new or was removed by the user;
        // isReportUpdated decides which.
        if( !foundReport )
        {
          if( isReportUpdated( report, reportHistory, currentVersion ) )
          {
            try (InputStream serverIs = new FileInputStream( report ))
            {
              // The relative path keeps subfolders, e.g. originalReports/sub/X.rpt goes to New
              // Reports/sub/X.rpt once decodePath has decoded it.
              Path relativize = originalReports.toPath().relativize( report.toPath() );
              Path resolve = Paths.get( "New Reports" ).resolve( ReportMigrator.decodePath( relativize ) );
              drive.createOrReplace( resolve, serverIs );
            }
            SetupLogger.LOGGER.info( String.format( "[Reports] ADDED report %s because is new.", report.getName() ) );
          }
          else
          {
            SetupLogger.LOGGER.info( String.format( "[Reports] DO NOT ADD report %s because was deleted by user.",
                                                    report.getName() ) );
          }
        }
      }

    } );
  }

  /**
   * Deletes all deprecated reports and removes directories that became empty.
   *
   * @param originalReportsDir the directory to search
   * @throws IOException if a file could not be deleted
   */
  public void deleteDeprecatedReports( Path originalReportsDir ) throws IOException
  {
    Files.walkFileTree( originalReportsDir, new SimpleFileVisitor<Path>()
    {
      // Holds parents of deleted files and of deleted folders. postVisitDirectory runs after a
      // folder's children, so adding the parent lets cleanup cascade upward one level per removed
      // folder.
      private Set<Path> deletedParents = new HashSet<>();

      @Override
      public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException
      {
        if( DEPRECATED_REPORTS.contains( file.getFileName().toString() ) )
        {
          Files.delete( file );
          SetupLogger.LOGGER.info( String.format( "[Reports] Delete deprecated report %s.", file.getFileName().toString() ) );
          deletedParents.add( file.getParent() );
        }
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attrs ) throws IOException
      {
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory( Path dir, IOException exc ) throws IOException
      {
        // Only folders that lost something are checked, and the root passed in is never removed.
        if( deletedParents.contains( dir ) && !dir.equals( originalReportsDir ) )
        {
          // The listing stream holds an open directory handle, hence the close after counting.
          final Stream<Path> list = Files.list( dir );
          long count = list.count();
          list.close();
          if( count == 0 )
          {
            Files.delete( dir );
            if( dir.getParent() != null )
            {
              deletedParents.add( dir.getParent() );
            }
            SetupLogger.LOGGER.info( String.format( "[Reports] Deleted empty directory %s.", dir.getFileName().toString() ) );
          }
          else if( count == 1 && (hasDirectoryName( dir ) || hasPermissions( dir )) )
          {
            Files.deleteIfExists( dir.resolve( ".directoryName" ) );
            Files.deleteIfExists( dir.resolve( ".inet.permissions" ) );
            Files.delete( dir );
            if( dir.getParent() != null )
            {
              deletedParents.add( dir.getParent() );
            }
            SetupLogger.LOGGER.info( String.format( "[Reports] Deleted empty directory %s", dir.getFileName().toString() ) );
          }
          else if( count == 2 && hasDirectoryName( dir ) && hasPermissions( dir ) )
          {
            Files.delete( dir.resolve( ".directoryName" ) );
            Files.delete( dir.resolve( ".inet.permissions" ) );
            Files.delete( dir );
            if( dir.getParent() != null )
            {
              deletedParents.add( dir.getParent() );
            }
            SetupLogger.LOGGER.info( String.format( "[Reports] Deleted empty directory %s",
                                                    dir.getFileName().toString() ) );
          }
        }
        return FileVisitResult.CONTINUE;
      }

      private boolean hasDirectoryName( Path dir )
      {
        return Files.exists( dir.resolve( ".directoryName" ) );
      }

      private boolean hasPermissions( Path dir )
      {
        return Files.exists( dir.resolve( ".inet.permissions" ) );
      }
    } );
  }

  /**
   * Copies the original reports and the patched print reports to the target directory. An existing target report
   * is only replaced if it is not modified by the user.
   *
   * @param originalReports the directory with the original reports
   * @param targetDir the directory to copy the reports into
   * @param printReports the directory with the print reports
   * @throws IOException if a report could not be copied
   */
  @SuppressFBWarnings(value = { "PATH_TRAVERSAL_IN" }, justification = "This is lower API, layer above makes decision" )
  public void copyReports( File originalReports, final File targetDir, final File printReports ) throws IOException
  {
    // originalReports must be a directory, otherwise an IllegalStateException is thrown before
    // anything is copied.
    if( !originalReports.isDirectory() )
    {
      throw new IllegalStateException( "original_reports/print is missing!" );
    }
    if( !targetDir.isDirectory() )
    {
      // mkdir creates only the last path level.
      targetDir.mkdir();
    }
    // copying original reports
    visitReports( originalReports, new ReportVisitor()
    {
      @Override
      @SuppressFBWarnings(value = { "PATH_TRAVERSAL_IN" }, justification = "This is lower API, layer above makes decision" )
      public void doForReport( File report ) throws IOException
      {
        replaceUnmodifiedReport( new File( targetDir, report.getName() ), report );
      }
    } );
    // copying patched original reports
    visitReports( printReports, new ReportVisitor()
    {
      @Override
      @SuppressFBWarnings(value = { "PATH_TRAVERSAL_IN" }, justification = "This is lower API, layer above makes decision" )
      public void doForReport( File report ) throws IOException
      {
        if( PATCHED_REPORTS.contains( report.getName() ) )
        {
          replaceUnmodifiedReport( new File( targetDir, report.getName() ), report );
        }
      }
    } );
  }

  /**
   * Copies when the target is missing or still carries the mark; an existing target without the
   * mark counts as user-modified and is kept. Short-circuiting means the mark is read only from a
   * file that exists.
   */
  private void replaceUnmodifiedReport( File targetReport, File originalReport ) throws IOException
  {
    if( !targetReport.exists() || ReportMarkChecker.hasMark( ReportSource.fromFile( targetReport ) ) )
    {
      SetupLogger.LOGGER.info(
                               String.format( "[Reports] REPLACED/ADDED report %s because is original/missing.",
                                              targetReport.getName() ) );
      Files.copy( originalReport.toPath(), targetReport.toPath(), StandardCopyOption.REPLACE_EXISTING );
    }
    else
    {
      SetupLogger.LOGGER.info( String.format( "[Reports] LEAVE report %s because is modified by user.",
                                              targetReport.getName() ) );
    }
  }

  /**
   * Uploads originalReports into the Drive, saves copies of patched reports into targetPath and
   * mirrors reportPaths into targetPath. Permissions on the Drive root and on reportDataSources
   * are granted before and after.
   */
  public void importReports( File originalReports, File reportPaths, File targetPath ) throws IOException
  {
    Drive drive = Drive.getInstance();
    DriveEntry driveRoot = drive.resolve( "/" );
    if( driveRoot != null )
    {
      // everybody can execute
      Permissions rootPermissions = driveRoot.getFeature( Permissions.class );
      // Grants execute to the all-users group on the Drive root.
      rootPermissions.addPermissions( UsersAndGroups.GROUPID_ALLUSERS, true, new Permission( "execute", true ) );
    }
    final Path reports = originalReports.toPath();
    final Path reportsFiles = targetPath.toPath();
    final Path reportsPaths = reportPaths.toPath();

    // Path.endsWith compares whole name elements, so only files named exactly .directoryName or
    // reportHistory.properties are skipped; .inet.permissions files are uploaded like reports.
    Files.walkFileTree( reports, new SimpleFileVisitor<Path>()
    {

      @Override
      public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attrs ) throws IOException
      {
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException
      {
        // ignore directoryName meta files
        if( file.endsWith( ".directoryName" ) )
        {
          return FileVisitResult.CONTINUE;
        }
        // ignore reportHistory properties file
        if( file.endsWith( "reportHistory.properties" ) )
        {
          return FileVisitResult.CONTINUE;
        }

        //save a copy of the patched reports
        if( PATCHED_REPORTS.contains( file.getFileName().toString() ) )
        {
          // Saved flat into targetPath by file name, before the same file is uploaded.
          Files.copy( file, reportsFiles.resolve( file.getFileName() ), StandardCopyOption.REPLACE_EXISTING );
        }

        try (InputStream is = Files.newInputStream( file ))
        {
          final Path relativize = reports.relativize( file );
          try
          {
            // A DriveOperationConflictException is only logged and the walk continues; any other
            // IOException aborts the walk.
            drive.createOrReplace( ReportMigrator.decodePath( relativize ), is );
          }
          catch( DriveOperationConflictException e )
          {
            // only warn that the file is probably not migrated correctly
            SetupLogger.LOGGER.warn( "File couldn't migrate '" + file.getFileName() + "'", e );
          }
        }
        return FileVisitResult.CONTINUE;
      }

    } );

    // copy the report paths into the target directory
    Files.walkFileTree( reportsPaths, new SimpleFileVisitor<Path>()
    {

      @Override
      public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attrs ) throws IOException
      {
        Path resolve = reportsFiles.resolve( reportsPaths.relativize( dir ) );
        Files.createDirectories( resolve );
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException
      {
        Path resolve = reportsFiles.resolve( reportsPaths.relativize( file ) );
        Files.copy( file, resolve, StandardCopyOption.REPLACE_EXISTING );
        return FileVisitResult.CONTINUE;
      }

    } );

    // Gives all users execute, and admins viewer and editor, on reportDataSources; a missing entry
    // or Permissions feature is only logged.
    DriveEntry reportDataSources = drive.resolve( "/reportDataSources" );
    if( reportDataSources != null )
    {
      Permissions permissions = reportDataSources.getFeature( Permissions.class );
      if( permissions != null )
      {
        permissions.addPermissions( UsersAndGroups.GROUPID_ALLUSERS, true, new Permission( "execute", true ) );
        permissions.addPermissions( UsersAndGroups.GROUPID_ADMIN, true, Permissions.VIEWER_PERMISSION );
        permissions.addPermissions( UsersAndGroups.GROUPID_ADMIN, true, Permissions.EDITOR_PERMISSION );
      }
      else
      {
        SetupLogger.LOGGER.warn( "reportDataSources has no permissions" );
      }
    }
    else
    {
      SetupLogger.LOGGER.warn( "reportDataSources does not exist" );
    }
  }

  /**
   * Looks up the decoded file name in the history and returns true only when the stored version is
   * strictly higher than currentVersion. That case is read as a report new since that version;
   * otherwise its absence on the Drive is read as a user deletion.
   */
  private boolean isReportUpdated( File file, Properties storedVersions, Version currentVersion )
  {
    String reportName = ReportMigrator.decodePathString( file.getName() );
    Version version = new Version( storedVersions.getProperty( reportName ) );
    return version.isHigherThan( currentVersion );
  }

  @SuppressFBWarnings(value = { "PATH_TRAVERSAL_IN" }, justification = "This is lower API, layer above makes decision" )
  private void forEachReportEntry( DriveEntry directory, @Nonnull Consumer<DriveEntry> processor )
  {
    Folder folder = directory.getFeature( Folder.class );
    List<? extends DriveEntry> listOfEntries = folder.getChildren();
    for( DriveEntry entry : listOfEntries )
    {
      // A mounted folder falls to the else branch and is passed on only if its own name ends in
      // .rpt or .dataview.
      if( entry.hasFeature( Folder.class ) && !entry.hasFeature( Mount.class ) )
      {
        forEachReportEntry( entry, processor );
      }
      else
      {
        String name = entry.getName();
        // The folder metadata files are not passed on. They are only removed together with a
        // folder that has nothing else left in it.
        if( name.endsWith( ".rpt" ) || name.endsWith( ".dataview" ) )
        {
          processor.accept( entry );
        }
      }
    }
  }

  /**
   * Stands in for Consumer because doForReport may throw IOException, which then propagates out of
   * visitReports.
   */
  private interface ReportVisitor
  {
    void doForReport( File report ) throws IOException;
  }

  @SuppressFBWarnings(value = { "PATH_TRAVERSAL_IN" }, justification = "This is lower API, layer above makes decision" )
  private void visitReports( File file, ReportVisitor visitor ) throws IOException
  {
    String[] list = file.list();
    for( String name : list )
    {
      // recursive paths
      File reportFile = new File( file, name );
      if( reportFile.isDirectory() )
      {
        visitReports( reportFile, visitor );
      }
      else if( name.endsWith( ".rpt" ) || name.endsWith( ".dataview" ) )
      {
        visitor.doForReport( reportFile );
      }
    }
  }

}
