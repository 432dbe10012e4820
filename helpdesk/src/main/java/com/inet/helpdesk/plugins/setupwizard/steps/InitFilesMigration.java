/*
 * Installs first-run files into the data locations. The constructor extracts the bundled mail
 * templates to a temporary directory. migrate then copies those templates into the persistence
 * folder under mailtemplates/default/default without overwriting existing files, deletes the
 * temporary copy and runs MailTemplatesMigrationStep.migrateTemplates. After that it writes the
 * bundled holiday file into the app data base location. The two tasks run in that order, and any
 * IOException is wrapped in a StepExecutionException, so a failure in the templates part skips the
 * holiday file.
 */
package com.inet.helpdesk.plugins.setupwizard.steps;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.migrators.mail.MailTemplatesMigrationStep;
import com.inet.helpdesk.plugins.setupwizard.migrators.reports.ReportMigrator;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Handles the init files: the mail templates and the default holiday file.
 */
public class InitFilesMigration
{

  /**
   * Set once in the constructor. The directory is deleted after a successful copy, so a second
   * moveMailTemplates call on the same instance finds no directory and only warns.
   */
  public final Path mailTemplatesSource;

  public InitFilesMigration()
  {
    super();
    URL sourceURL = HDLogger.class.getResource( "/com/inet/helpdesk/resources/MailTemplates" );
    // Extraction happens at construction, so the temporary directory exists even if migrate is
    // never called.
    this.mailTemplatesSource = ReportMigrator.extractToTempDirectory( sourceURL, "mailtemplates" );
  }

  /**
   * Do the migration of the mail templates and the holiday files.
   *
   * @throws StepExecutionException if an IOException occurred
   */
  public void migrate() throws StepExecutionException
  {
    try
    {
      moveMailTemplates();
      copyHolidayFile();
    }
    catch( IOException e )
    {
      throw new StepExecutionException( e );
    }
  }

  void moveMailTemplates() throws IOException
  {
    SetupLogger.LOGGER.info( "[Init] Move Mail templates to APP_DATA" );
    // Requires the persistence instance to be a FilePersistence; any other implementation makes
    // this cast throw ClassCastException.
    Path mailTemplatesDest = ( (FilePersistence)Persistence.getInstance() ).getPersistenceFolder()
        .resolve( "mailtemplates" )
        .resolve( "default" )
        .resolve( "default" );

    // A missing source directory yields a wizard warning and returns before both the copy and
    // migrateTemplates.
    if( !Files.isDirectory( mailTemplatesSource ) )
    {
      StepExecutionWarnings.get()
          .warn( () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "initmigration.warn.cannotFindTemplatesDir",
                                                             mailTemplatesSource ) );
      return;
    }

    copyTemplateTree( mailTemplatesSource, mailTemplatesDest );

    // Remove the extracted source templates
    IOFunctions.deleteDir( mailTemplatesSource );
    // Runs only after the default templates are in place in the persistence folder.
    MailTemplatesMigrationStep.migrateTemplates();
  }

  void copyHolidayFile() throws IOException
  {
    Path holidayFile = AppDataLocation.getBaseLocationPath().resolve( "Default-Feiertage.txt" );
    URL sourceURL = HDLogger.class.getResource( "/com/inet/helpdesk/resources/Default-Feiertage.txt" );
    // A missing bundled resource is logged, and no holiday file is written.
    if( sourceURL == null )
    {
      SetupLogger.LOGGER.warn( "[Init] No Default-Feiertage.txt found" );
      return;
    }
    // FileOutputStream truncates an existing file, so unlike the mail templates the holiday file
    // is replaced on every run.
    try( InputStream in = sourceURL.openStream(); OutputStream out = new FileOutputStream( holidayFile.toFile() ) )
    {
      IOFunctions.copyData( in, out );
    }
  }

  private void copyTemplateTree( Path mailTemplateRoot, Path persistenceMailTemplateRoot ) throws IOException
  {
    Files.walkFileTree( mailTemplateRoot, new SimpleFileVisitor<Path>()
    {

      @Override
      public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attrs ) throws IOException
      {
        // Mirrors each source directory under the destination. For example, with source root
        // /tmp/x, the directory /tmp/x/de becomes .../default/default/de.
        Files.createDirectories( persistenceMailTemplateRoot.resolve( mailTemplateRoot.relativize( dir ) ) );
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException
      {
        // do not overwrite existing files
        Path dest = persistenceMailTemplateRoot.resolve( mailTemplateRoot.relativize( file ) );
        // The check also keeps Files.copy, which throws FileAlreadyExistsException without
        // options, from aborting the walk.
        if( !Files.exists( dest ) )
        {
          Files.copy( file, dest );
        }
        return FileVisitResult.CONTINUE;
      }
    } );
  }

}
