package com.inet.helpdesk.plugins.setupwizard.migrators.configmigration;

import com.inet.helpdesk.core.HDLogger;
import com.inet.lib.core.OS;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * This class helps to get information about the install directory and the old migration source directory
 */
public class MigrationDirectories
{
    /**
     * Both paths are filled lazily on first access, and a null installDir means they have not been
     * initialized yet.
     */
    private static Path installDir = null;

    private static Path migrationSourceDir = null;


    private static void ensureInitialized( )
    {
        if ( installDir == null )
        {
            try
            {
                initDirectories();
                HDLogger.info( String.format( "Base dir where to migrate/update from is %s", migrationSourceDir.toString() ) );
                HDLogger.info( String.format( "Base dir with new installed data is %s", installDir.toString() ) );
            }
            catch ( IOException e )
            {
                // The checked exception is wrapped so that the public getters need no throws
                // clause.
                throw new IllegalStateException( e );
            }
        }
    }

    /**
     * get the install dir in which the new helpdesk install was started
     *
     * @return the directory
     */
    public static Path getInstallDir( )
    {
        ensureInitialized();
        return installDir;
    }

    /**
     * get the old install dir from which the new install should migrate the configuration properties
     * On Windows this is always the install dir
     *
     * @return the directory
     */
    public static Path getMigrationSourceDir( )
    {
        ensureInitialized();
        return migrationSourceDir;
    }

    private static void initDirectories( ) throws IOException
    {
        // The working directory of the JVM is taken as the install dir. It must be assigned before
        // detectLegacyInstallDir runs, because that method returns it as the fallback.
        installDir = Paths.get( "" ).toAbsolutePath();
        if ( OS.isWindows() )
        {
            migrationSourceDir = installDir;
        }
        else
        {
            migrationSourceDir = detectLegacyInstallDir();
        }
    }


    private static Path detectLegacyInstallDir( )
    {
        // The legacy path is used only when both this directory and its Server/ServerProperties
        // file exist. In every other case the new install dir is also the migration source.
        if ( !Files.isDirectory( Paths.get( "/opt/i-net_HelpDesk/" ) ) )
        {
            HDLogger.info( "[UnixCheck] no old default install dir exists" );
            return installDir; //fallback exit
        }
        if ( !Files.isRegularFile( Paths.get( "/opt/i-net_HelpDesk/Server/ServerProperties" ) ) )
        {
            HDLogger.info( "[UnixCheck] no serverproperties exists in old default install dir" );
            return installDir; //old default dir didn't have the server properties inside --> fallback exit
        }
        return Paths.get( "/opt/i-net_HelpDesk/Server" );
    }
}
