// Stand-in for the platform's drive (file storage), kept in a folder, written from the program's calls; not the maker's code.
package com.inet.drive.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.Permission;
import com.inet.drive.api.feature.Permissions;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The drive: files and folders, kept in the folder "reports" of the persistence in the data folder, which is also the
 * active report repository. The id of an entry is its path.
 */
public class Drive {

    /**
     * Checks the permissions of the current user on entries.
     */
    public interface PermissionChecker {

        /**
         * @param id the id of the entry
         * @param onlyOwn true to look only at the entry itself, not at the folders that hold it
         * @param permissions the names of the permissions, one of which is needed
         * @return whether the current user has one of them
         */
        boolean hasPermission( String id, boolean onlyOwn, String... permissions );
    }

    private static Drive instance;

    private final Path root;

    private final Map<String, Map<GUID, Set<Permission>>> permissions = new HashMap<>();

    private Drive( Path root ) {
        this.root = root;
    }

    /**
     * @return the drive
     */
    public static synchronized Drive getInstance() {
        if( instance == null ) {
            instance = new Drive( ((FilePersistence)Persistence.getInstance()).getPersistenceFolder().resolve( "reports" ) );
        }
        return instance;
    }

    private static String normalize( String path ) {
        String p = path == null ? "" : path.replace( '\\', '/' ).trim();
        while( p.startsWith( "/" ) ) {
            p = p.substring( 1 );
        }
        while( p.endsWith( "/" ) ) {
            p = p.substring( 0, p.length() - 1 );
        }
        return p;
    }

    /**
     * @param pathOrId the path or id of an entry
     * @return the entry or null if there is none
     */
    @Nullable
    public DriveEntry resolve( String pathOrId ) {
        String path = normalize( pathOrId );
        if( path.contains( ".." ) ) {
            return null;
        }
        Entry entry = new Entry( path );
        if( path.isEmpty() ) {
            try {
                Files.createDirectories( root );
            } catch( IOException e ) {
                return null;
            }
        }
        return entry.exists() ? entry : null;
    }

    /**
     * @param path the path of an entry
     * @return the entry or null if there is none
     */
    @Nullable
    public DriveEntry resolve( Path path ) {
        return resolve( path.toString() );
    }

    /**
     * Writes a file, with the folders it needs.
     * @param path the path of the file
     * @param in the content
     * @return the file
     * @throws IOException if it can't be written
     * @throws DriveOperationConflictException if a folder has the name of the file
     */
    public DriveEntry createOrReplace( Path path, InputStream in ) throws IOException, DriveOperationConflictException {
        Entry entry = new Entry( normalize( path.toString() ) );
        if( entry.path.isEmpty() || entry.path.contains( ".." ) || Files.isDirectory( entry.file() ) ) {
            throw new DriveOperationConflictException( "Not a file: " + path );
        }
        Files.createDirectories( entry.file().getParent() );
        Files.copy( in, entry.file(), StandardCopyOption.REPLACE_EXISTING );
        return entry;
    }

    /**
     * Creates a file in a folder.
     * @param folderId the id of the folder
     * @param data the name and content
     * @return the file
     * @throws DriveOperationConflictException if the folder doesn't exist or the file exists
     */
    public DriveEntry createFile( String folderId, DataEntry data ) throws DriveOperationConflictException {
        DriveEntry folder = resolve( folderId );
        if( folder == null || !folder.hasFeature( Folder.class ) || data.getName().contains( "/" ) ) {
            throw new DriveOperationConflictException( "No folder: " + folderId );
        }
        Entry entry = new Entry( normalize( folder.getPath() + "/" + data.getName() ) );
        if( entry.exists() ) {
            throw new DriveOperationConflictException( "Exists: " + entry.path );
        }
        try {
            Files.copy( new ByteArrayInputStream( data.getData() ), entry.file() );
        } catch( IOException e ) {
            throw new DriveOperationConflictException( e.toString() );
        }
        return entry;
    }

    /**
     * @return the checker of the permissions of the current user
     */
    public PermissionChecker getPermissionChecker() {
        return ( id, onlyOwn, names ) -> {
            if( SystemPermissionChecker.checkAccess( com.inet.permissions.Permission.CONFIGURATION ) ) {
                return true;
            }
            GUID user = UserManager.getInstance().getCurrentUserAccountID();
            String path = normalize( id );
            while( true ) {
                synchronized( permissions ) {
                    Map<GUID, Set<Permission>> byId = permissions.get( path );
                    if( byId != null ) {
                        for( Map.Entry<GUID, Set<Permission>> e : byId.entrySet() ) {
                            if( e.getKey().equals( user ) || isGroupOfUser( e.getKey(), user ) ) {
                                for( Permission p : e.getValue() ) {
                                    for( String name : names ) {
                                        if( p.isGranted() && p.getName().equalsIgnoreCase( name ) ) {
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if( onlyOwn || path.isEmpty() ) {
                    return false;
                }
                int slash = path.lastIndexOf( '/' );
                path = slash < 0 ? "" : path.substring( 0, slash );
            }
        };
    }

    private static boolean isGroupOfUser( GUID group, GUID user ) {
        if( user == null ) {
            return false;
        }
        if( group.equals( UsersAndGroups.GROUPID_ALLUSERS ) ) {
            return true;
        }
        try {
            UserGroupInfo info = UserGroupManager.getInstance().getGroup( group );
            return info != null && info.getMemberIDs().contains( user );
        } catch( RuntimeException e ) {
            return false;
        }
    }

    /**
     * A file or folder in the folder of the drive.
     */
    private class Entry implements DriveEntry, Content, Folder, Permissions {

        private final String path;

        Entry( String path ) {
            this.path = path;
        }

        Path file() {
            return path.isEmpty() ? root : root.resolve( path );
        }

        @Override
        public String getID() {
            return "/" + path;
        }

        @Override
        public String getName() {
            int slash = path.lastIndexOf( '/' );
            return slash < 0 ? path : path.substring( slash + 1 );
        }

        @Override
        public String getPath() {
            return "/" + path;
        }

        @Override
        public DriveEntry getParent() {
            if( path.isEmpty() ) {
                return null;
            }
            int slash = path.lastIndexOf( '/' );
            return new Entry( slash < 0 ? "" : path.substring( 0, slash ) );
        }

        @Override
        public boolean exists() {
            return Files.exists( file() );
        }

        @Override
        public long getLastModified() {
            return file().toFile().lastModified();
        }

        @Override
        public boolean hasFeature( Class<?> feature ) {
            if( feature == Content.class ) {
                return Files.isRegularFile( file() );
            }
            if( feature == Folder.class ) {
                return Files.isDirectory( file() );
            }
            return feature == Permissions.class;
        }

        @Override
        public <T> T getFeature( Class<T> feature ) {
            return hasFeature( feature ) ? feature.cast( this ) : null;
        }

        @Override
        public void delete( String comment ) throws DriveOperationConflictException {
            if( path.isEmpty() ) {
                throw new DriveOperationConflictException( "The root can't be deleted." );
            }
            try ( Stream<Path> files = Files.walk( file() ) ) {
                for( Path p : (Iterable<Path>)files.sorted( Comparator.reverseOrder() )::iterator ) {
                    Files.delete( p );
                }
            } catch( IOException e ) {
                throw new DriveOperationConflictException( e.toString() );
            }
            synchronized( permissions ) {
                permissions.keySet().removeIf( p -> p.equals( path ) || p.startsWith( path + "/" ) );
            }
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return Files.newInputStream( file() );
        }

        @Override
        public long getSize() {
            return file().toFile().length();
        }

        @Override
        public void setInputStream( InputStream in, String comment ) throws IOException {
            Files.copy( in, file(), StandardCopyOption.REPLACE_EXISTING );
        }

        @Override
        public List<? extends DriveEntry> getChildren() {
            List<Entry> list = new ArrayList<>();
            try ( Stream<Path> children = Files.list( file() ) ) {
                children.sorted().forEach( p -> list.add( new Entry( normalize( path + "/" + p.getFileName() ) ) ) );
            } catch( IOException e ) {
                // no children readable
            }
            return list;
        }

        @Override
        public boolean hasChildren() {
            return !getChildren().isEmpty();
        }

        @Override
        public void addPermissions( GUID id, boolean isGroup, Permission... added ) {
            synchronized( permissions ) {
                Set<Permission> set = permissions.computeIfAbsent( path, k -> new HashMap<>() ).computeIfAbsent( id, k -> new HashSet<>() );
                for( Permission p : added ) {
                    set.add( p );
                }
            }
        }

        @Override
        public Set<Permission> getPermissions( GUID id ) {
            synchronized( permissions ) {
                Map<GUID, Set<Permission>> byId = permissions.get( path );
                return byId == null || !byId.containsKey( id ) ? new HashSet<>() : new HashSet<>( byId.get( id ) );
            }
        }

        @Override
        public boolean equals( Object obj ) {
            return obj instanceof Entry && ((Entry)obj).path.equals( path );
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }
    }
}
