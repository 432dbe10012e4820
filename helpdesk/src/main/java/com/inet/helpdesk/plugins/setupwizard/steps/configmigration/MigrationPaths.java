/*
 * Resolves, once and lazily on the first getter call, the directory holding the new installation
 * and the directory to migrate from, and keeps both in static fields. In production, the base
 * directory found by UnixBaseDirLocator is the source. Outside production, resources from
 * ../HelpDeskResources/resources are copied into a freshly recreated "temp install dir", which
 * becomes the new install directory. needsMigration is true only in production when a base
 * directory was found. An IOException during setup is rethrown as IllegalStateException.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.configmigration;

import com.inet.helpdesk.core.HDLogger;
import com.inet.lib.util.IOFunctions;
import com.inet.shared.utils.ProductionEnvironmentCheck;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MigrationPaths
{
  public static final Path tempInstallDir = Paths.get("temp install dir");
  private static UnixBaseDirLocator dirResolver = new UnixBaseDirLocator();
  private static Path newInstallDir = null;
  private static Path migrationSourceDir = null;

  private static void check()
  {
    // Only newInstallDir is tested; it is assigned last in the non-production branch, so a failed
    // initialization leaves it null and the next call tries again.
    if( newInstallDir == null )
    {
      try
      {
        initDirectories();
        HDLogger.info( String.format( "Base dir where to migrate/update from is %s", migrationSourceDir.toString() ) );
        HDLogger.info( String.format( "Base dir with new installed data is %s", newInstallDir.toString() ) );
      }
      catch ( IOException e )
      {
        throw new IllegalStateException( e );
      }
    }
  }

  public static Path getNewInstallDir()
  {
    check();
    return newInstallDir;
  }

  public static Path getMigrationSourceDir()
  {
    check();
    return migrationSourceDir;
  }

  public static boolean needsMigration()
  {
    check();
    // check() is called first for its side effect of resolving the directories, even though the
    // result depends only on the production flag and the locator.
    return ProductionEnvironmentCheck.inProduction() && dirResolver.isBaseDirFound();
  }

  private static void initDirectories() throws IOException
  {
    if(!ProductionEnvironmentCheck.inProduction()) {
      // outside of production, copy the resources into a temporary install dir

      Path tempInstallDir = MigrationPaths.tempInstallDir;

      // An existing temp directory is deleted first, so each initialization starts from a fresh
      // copy of the resources.
      if(Files.exists(tempInstallDir)) {
        IOFunctions.deleteDir( tempInstallDir );
      }

      Files.createDirectory(tempInstallDir);

      Path resourceDir = Paths.get( "../HelpDeskResources/resources" );
      if(!Files.isDirectory( resourceDir )) {
        throw new IllegalStateException("Wenn du Helpdesk Setup im Eclipse laufen lassen willst muss HelpDeskResources mit ausgecheckt werden, dort sind die Sachen drin die der Installer sonst erzeugt." );
      }
      IOFunctions.copyDirectory( resourceDir, tempInstallDir );

      newInstallDir = tempInstallDir.toAbsolutePath();
      migrationSourceDir = UnixBaseDirLocator.EMPTY_PATH.toAbsolutePath();
    } else {
      dirResolver.check();

      newInstallDir = UnixBaseDirLocator.EMPTY_PATH.toAbsolutePath();
      migrationSourceDir = dirResolver.getBaseDir().toAbsolutePath();
    }
  }
}
