// Stand-in for the platform's backup helper, written from the program's calls; not the maker's code.
package com.inet.maintenance.api.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.inet.config.internal.NodeRestarter;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.utils.Version;

/**
 * Packs persistence folders into zip files and back, and runs the registered {@link BackupTask}s to make or
 * restore a backup.
 */
public class BackupHelper {

    private static final String INFO_FILE = "backup.properties";

    /**
     * Writes every entry below a persistence folder into a zip file, with paths relative to the folder.
     * @param folder the folder
     * @param zipFile the zip file to write
     * @param progress receives the progress
     * @throws IOException if it fails
     */
    public void createZipFromFolderContent( PersistenceEntry folder, Path zipFile, FileProgress progress ) throws IOException {
        List<String> files = new ArrayList<>();
        collect( folder, "", files );
        Files.createDirectories( zipFile.toAbsolutePath().getParent() );
        try( ZipOutputStream zip = new ZipOutputStream( Files.newOutputStream( zipFile ) ) ) {
            int done = 0;
            for( String name : files ) {
                zip.putNextEntry( new ZipEntry( name ) );
                try( InputStream in = folder.resolve( name ).getInputStream() ) {
                    if( in != null ) {
                        in.transferTo( zip );
                    }
                }
                zip.closeEntry();
                done++;
                if( progress != null ) {
                    progress.progressUpdate( 100 * done / files.size(), done );
                }
            }
        }
        if( progress != null && files.isEmpty() ) {
            progress.progressUpdate( 100, 0 );
        }
    }

    private static void collect( PersistenceEntry entry, String prefix, List<String> files ) {
        for( PersistenceEntry child : entry.getChildren() ) {
            String name = prefix + child.getName();
            if( child.isDirectory() ) {
                collect( child, name + "/", files );
            } else {
                files.add( name );
            }
        }
    }

    /**
     * Writes the entries of a zip file (or the files of a folder) into a persistence folder.
     * @param zipFileOrFolder the zip file, or a folder
     * @param folder the target folder
     * @param clearTarget true to delete the content of the target folder first
     * @param progress receives the progress
     * @throws IOException if it fails
     */
    public void extractZipIntoFolder( Path zipFileOrFolder, PersistenceEntry folder, boolean clearTarget, FileProgress progress ) throws IOException {
        if( clearTarget ) {
            folder.deleteTree();
        }
        int done = 0;
        if( Files.isDirectory( zipFileOrFolder ) ) {
            List<Path> files = new ArrayList<>();
            try( Stream<Path> walk = Files.walk( zipFileOrFolder ) ) {
                walk.filter( Files::isRegularFile ).forEach( files::add );
            }
            for( Path file : files ) {
                try( InputStream in = Files.newInputStream( file ) ) {
                    folder.resolve( zipFileOrFolder.relativize( file ).toString().replace( '\\', '/' ) ).setInputStream( in );
                }
                done++;
                if( progress != null ) {
                    progress.progressUpdate( 100 * done / files.size(), done );
                }
            }
        } else if( Files.exists( zipFileOrFolder ) ) {
            long size = Math.max( 1, Files.size( zipFileOrFolder ) );
            long read = 0;
            try( ZipInputStream zip = new ZipInputStream( Files.newInputStream( zipFileOrFolder ) ) ) {
                for( ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    if( !entry.isDirectory() ) {
                        folder.resolve( entry.getName() ).setInputStream( zip );
                        done++;
                        read += Math.max( 0, entry.getCompressedSize() );
                        if( progress != null ) {
                            progress.progressUpdate( (int)Math.min( 99, 100 * read / size ), done );
                        }
                    }
                }
            }
        }
        if( progress != null ) {
            progress.progressUpdate( 100, done );
        }
    }

    /**
     * Makes a backup: runs every registered, supported backup task into its own folder and packs all into a zip file.
     * @param zipFile the backup file to write
     * @param version the version of the server
     * @param status the state of the backup; {@link BackupRunningStatus#cancel()} stops after the running task
     * @return the description of the content
     * @throws Throwable if a task fails
     */
    public BackupContentInformation createBackup( Path zipFile, Version version, BackupRunningStatus status ) throws Throwable {
        Path temp = Files.createTempDirectory( "backup" );
        BackupContentInformation info = new BackupContentInformation();
        try {
            for( BackupTask task : ServerPluginManager.getInstance().get( BackupTask.class ) ) {
                if( status.isCancelled() ) {
                    break;
                }
                if( !task.isSupported() ) {
                    continue;
                }
                status.setCurrentTask( task.getKey() );
                Path taskPath = Files.createDirectories( temp.resolve( task.getKey() ) );
                task.execute( taskPath, status, info, percent -> {} );
            }
            Properties props = new Properties();
            props.setProperty( "version", version.toString() );
            try( OutputStream out = Files.newOutputStream( temp.resolve( INFO_FILE ) ) ) {
                props.store( out, null );
            }
            zipFolder( temp, zipFile );
        } finally {
            status.setCurrentTask( null );
            deleteFolder( temp );
        }
        return info;
    }

    /**
     * Restores a backup in maintenance mode: each registered task whose folder the backup holds restores its data;
     * then the node restarts.
     * @param zipFile the backup file
     * @param status the state of the restore
     * @throws Throwable if a task fails
     */
    public void restoreBackup( Path zipFile, BackupRunningStatus status ) throws Throwable {
        Path temp = Files.createTempDirectory( "restore" );
        MaintenanceMode.start();
        try {
            try( ZipInputStream zip = new ZipInputStream( Files.newInputStream( zipFile ) ) ) {
                for( ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    Path target = temp.resolve( entry.getName() ).normalize();
                    if( !target.startsWith( temp ) ) {
                        throw new IOException( "Invalid entry in backup: " + entry.getName() );
                    }
                    if( entry.isDirectory() ) {
                        Files.createDirectories( target );
                    } else {
                        Files.createDirectories( target.getParent() );
                        Files.copy( zip, target );
                    }
                }
            }
            Properties props = new Properties();
            if( Files.exists( temp.resolve( INFO_FILE ) ) ) {
                try( InputStream in = Files.newInputStream( temp.resolve( INFO_FILE ) ) ) {
                    props.load( in );
                }
            }
            Version version = new Version( props.getProperty( "version", "0" ) );
            for( BackupTask task : ServerPluginManager.getInstance().get( BackupTask.class ) ) {
                Path taskPath = temp.resolve( task.getKey() );
                if( status.isCancelled() || !Files.isDirectory( taskPath ) || !task.isVersionSupportedForRestore( version ) ) {
                    continue;
                }
                status.setCurrentTask( task.getKey() );
                task.restore( taskPath, status, percent -> {}, version );
            }
        } finally {
            status.setCurrentTask( null );
            // the maintenance mode stopped the application's server: the node restarts, as after a database move
            NodeRestarter.restartAllServerNodes();
            MaintenanceMode.finish();
            deleteFolder( temp );
        }
    }

    private static void zipFolder( Path folder, Path zipFile ) throws IOException {
        Files.createDirectories( zipFile.toAbsolutePath().getParent() );
        try( ZipOutputStream zip = new ZipOutputStream( Files.newOutputStream( zipFile ) ); Stream<Path> walk = Files.walk( folder ) ) {
            for( Path file : (Iterable<Path>)walk.filter( Files::isRegularFile )::iterator ) {
                zip.putNextEntry( new ZipEntry( folder.relativize( file ).toString().replace( '\\', '/' ) ) );
                Files.copy( file, zip );
                zip.closeEntry();
            }
        }
    }

    private static void deleteFolder( Path folder ) throws IOException {
        try( Stream<Path> walk = Files.walk( folder ) ) {
            for( Path p : (Iterable<Path>)walk.sorted( Comparator.reverseOrder() )::iterator ) {
                Files.deleteIfExists( p );
            }
        }
    }
}
