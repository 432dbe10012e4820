/*
 * Clears ad hoc templates from the drive's adhoc_templates folder and from the local migration
 * source directory, then rebuilds per-user templates in drive home folders from the rows of the
 * help desk table tbl_adhoc_userstore. Both drive-touching methods wrap their work in an
 * Executable passed to runIfPluginLoaded for the "drive" plugin, and switch user context with
 * UserAccountScope: a privileged scope for the delete, and each row's own user scope for the copy.
 * The methods share no state beyond the two static paths. AdHocTemplatesMigrationStep calls both
 * deletes first and the copy last.
 */
package com.inet.helpdesk.plugins.setupwizard.steps;

import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.helpdesk.plugins.setupwizard.migrators.configmigration.MigrationDirectories;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.steps.database.HdDatabaseCheck;
import com.inet.id.GUID;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Deletes all adhoc templates in the drive folder and locally.
 * Copies all adhoc templates from tbl_adhoc_userstore into the user homes of the drive.
 */
public class AdHocTemplateMigrator
{
  /**
   * The Path to the local ad hoc templates in the migration source directory
   */
  public static final Path adhocTemplatesPath = MigrationDirectories.getMigrationSourceDir().resolve( "adhoc_templates" );

  /**
   * The relative Path to the ad hoc templates in the drive folder
   */
  public static final Path driveAdhocTemplatesPath = Paths.get( "adhoc_templates" );

  /**
   * Delete all ad hoc templates in the drive folder
   */
  public void deleteDriveTemplates()
  {
    // The body is handed to the plugin manager for the plugin named "drive" and reaches
    // Drive.getInstance only from inside execute.
    ServerPluginManager.getInstance().runIfPluginLoaded( "drive", () -> new Executable()
    {
      @Override
      public void execute()
      {
        Drive drive = Drive.getInstance();
        // The privileged scope is held across both the resolve and the delete, and
        // try-with-resources closes it even when the delete throws.
        try( var scope = UserAccountScope.createPrivileged() )
        {
          DriveEntry driveTemplates = drive.resolve( driveAdhocTemplatesPath );
          // A null result means the folder does not exist, so there is nothing to delete and the
          // method ends quietly.
          if( driveTemplates != null )
          {
            driveTemplates.delete( null );
          }
        }
        catch( DriveOperationConflictException e )
        {
          // Unlike the copy method, which only logs conflicts, a conflict here is rethrown
          // unchecked and leaves execute.
          throw new IllegalStateException( e );
        }
      }
    } );
  }

  /**
   * Delete the local ad hoc templates
   */
  public void deleteLocalTemplates()
  {
    SetupLogger.LOGGER.info( "[Adhoc] Delete adhoc_templates and original_adhoc_templates" );
    try
    {
      // The whole adhoc_templates directory under the migration source is removed. An IOException
      // is only logged, so the caller goes on to the next step either way.
      IOFunctions.deleteDir( adhocTemplatesPath );
    }
    catch( IOException e )
    {
      SetupLogger.LOGGER.error( "[Adhoc] Could not delete templates dir" );
      SetupLogger.LOGGER.error( e );
    }
  }

  /**
   * Copy all ad hoc template files into the user homes of the drive.
   * Uses the HD table tbl_adhoc_userstore as a source.
   */
  public void copyTemplatesToDrive()
  {
    ServerPluginManager.getInstance().runIfPluginLoaded( "drive", () -> new Executable()
    {
      @Override
      public void execute()
      {
        Drive drive = Drive.getInstance();
        SetupLogger.LOGGER.info( "[Adhoc] Copy customer AdHoc templates to the user homes in drive" );
        // The connection is closed when the try block ends, including when the table check or the
        // query fails.
        try( Connection renamedDBConnection = new DatabaseConnectionFactory().getConnectionFromCurrentConfiguration() )
        {
          // If the table is missing, no rows are read and nothing is logged.
          if( HdDatabaseCheck.tableExists( renamedDBConnection, "tbl_adhoc_userstore" ) )
          {
            try( Statement statement = renamedDBConnection.createStatement() )
            {
              ResultSet resultSet = statement.executeQuery( "SELECT * FROM tbl_adhoc_userstore" );

              // Stored names may have the form "owner";"title". The lazy first group splits at the
              // first quote-semicolon-quote, so a name of "u1";"Sales; Q1" yields Sales; Q1. Names
              // that do not match are used unchanged.
              Pattern namePattern = Pattern.compile( "^\"(.*?)\";\"(.*)\"$" );

              while( resultSet.next() )
              {
                String userId = resultSet.getString( "identifier" );
                String name = resultSet.getString( "name" );
                Matcher matcher = namePattern.matcher( name );

                if( matcher.matches() )
                {
                  name = matcher.group( 2 );
                }
                String pageData = resultSet.getString( "pageData" );

                // Rows whose identifier gives no GUID are skipped without a log entry.
                final GUID guid = GUID.valueOf( userId );
                if( guid != null )
                {
                  // The drive calls below, including the resolve of "/Home/", run under this row's
                  // user scope, which is closed before the next row.
                  try( var scope = UserAccountScope.create( guid ) )
                  {
                    DriveEntry home = drive.resolve( "/Home/" );
                    if( home != null )
                    {
                      DataEntry writeDataEntry = new DataEntry( name + ".adhoc", pageData );

                      // An existing file of the same name is kept and not overwritten. If two rows
                      // map to the same user and name, only the first is written.
                      if( drive.resolve( Path.of( home.getPath(), name + ".adhoc" ) ) == null )
                      {
                        drive.createFile( home.getID(), writeDataEntry );
                      }
                    }
                  }
                  catch( DriveOperationConflictException e )
                  {
                    // Only this row is lost; the loop continues with the next row.
                    SetupLogger.LOGGER.error( "[Adhoc] Could not copy template to user home dir" );
                    SetupLogger.LOGGER.error( e );
                  }
                }
              }
            }
          }
        }
        catch( ClassNotFoundException e )
        {
          // Raised while the connection is being obtained; no rows are copied.
          SetupLogger.LOGGER.error( "[Adhoc] Could not copy templates into the user home in drive" );
          SetupLogger.LOGGER.error( e );
        }
        catch( SQLException e )
        {
          // An SQL failure ends the whole copy, so rows after the failing one are not processed.
          SetupLogger.LOGGER.error( e );
        }
      }
    } );
  }
}
