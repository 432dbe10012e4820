// Stand-in for the platform's persistence entry, written from the program's calls; not the maker's code.
package com.inet.persistence;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * One entry of the persistence: a file holding a value, or a folder holding further entries. An entry may hold both, as
 * the program's mail template sets do: then its value is the file {@value #VALUE} in its folder. The path is
 * '/'-separated and relative to the persistence's root folder.
 */
public class PersistenceEntry {

    /** The file in the folder of an entry with children that holds the entry's own value. */
    private static final String VALUE = ".entryvalue";

    private final Path root;

    private final String path;

    /**
     * Creates an entry.
     * @param root the root folder of the persistence
     * @param path the path below the root, '/'-separated, without leading '/'; "" for the root
     */
    public PersistenceEntry( Path root, String path ) {
        this.root = root;
        this.path = path;
    }

    private Path file() {
        return path.isEmpty() ? root : root.resolve( path );
    }

    /** @return the file of the entry's value: its own file, or {@value #VALUE} in its folder */
    private Path valueFile() {
        Path f = file();
        return Files.isDirectory( f ) ? f.resolve( VALUE ) : f;
    }

    /**
     * Makes the folder of a value file; an entry above that holds a value in its own file keeps it as {@value #VALUE}.
     * @param dir the folder
     * @throws IOException if it can't be made
     */
    private static void createFolder( Path dir ) throws IOException {
        if( Files.isDirectory( dir ) ) {
            return;
        }
        if( Files.isRegularFile( dir ) ) {
            Path tmp = dir.resolveSibling( dir.getFileName() + VALUE );
            Files.move( dir, tmp );
            Files.createDirectory( dir );
            Files.move( tmp, dir.resolve( VALUE ) );
            return;
        }
        createFolder( dir.getParent() );
        Files.createDirectory( dir );
    }

    /**
     * Returns the entry at the given relative path below this one.
     * @param child the path, '/'-separated
     * @return the entry, which need not exist
     */
    public PersistenceEntry resolve( String child ) {
        List<String> parts = new ArrayList<>();
        if( !path.isEmpty() ) {
            for( String p : path.split( "/" ) ) {
                parts.add( p );
            }
        }
        for( String p : child.replace( '\\', '/' ).split( "/" ) ) {
            if( p.isEmpty() || p.equals( "." ) ) {
                continue;
            }
            if( p.equals( ".." ) ) {
                if( parts.isEmpty() ) {
                    throw new IllegalArgumentException( "Path leaves the persistence: " + child );
                }
                parts.remove( parts.size() - 1 );
            } else {
                parts.add( p );
            }
        }
        return new PersistenceEntry( root, String.join( "/", parts ) );
    }

    /**
     * Returns the name, the last element of the path.
     * @return the name; "" for the root
     */
    public String getName() {
        int idx = path.lastIndexOf( '/' );
        return idx < 0 ? path : path.substring( idx + 1 );
    }

    /**
     * Returns the path of this entry from the root, starting with '/'.
     * @return the path
     */
    public String getPath() {
        return "/" + path;
    }

    /**
     * Returns the parent entry.
     * @return the parent, null for the root
     */
    public PersistenceEntry getParent() {
        if( path.isEmpty() ) {
            return null;
        }
        int idx = path.lastIndexOf( '/' );
        return new PersistenceEntry( root, idx < 0 ? "" : path.substring( 0, idx ) );
    }

    /**
     * Whether the entry holds a value or children.
     * @return true if it exists
     */
    public boolean exists() {
        return Files.exists( file() );
    }

    /**
     * Whether the entry is a folder of entries.
     * @return true for a folder
     */
    public boolean isDirectory() {
        return Files.isDirectory( file() );
    }

    /**
     * Returns the direct children, sorted by name.
     * @return the children; empty if there are none
     */
    public List<PersistenceEntry> getChildren() {
        return search( "*" );
    }

    /**
     * Returns the direct children whose names match the glob pattern, sorted by name.
     * @param glob the pattern, for example "*.png"
     * @return the matching children
     */
    public List<PersistenceEntry> search( String glob ) {
        List<PersistenceEntry> list = new ArrayList<>();
        if( !Files.isDirectory( file() ) ) {
            return list;
        }
        try( DirectoryStream<Path> dir = Files.newDirectoryStream( file(), glob ) ) {
            for( Path p : dir ) {
                String name = p.getFileName().toString();
                if( name.equals( VALUE ) ) {
                    continue;
                }
                list.add( new PersistenceEntry( root, path.isEmpty() ? name : path + "/" + name ) );
            }
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
        list.sort( Comparator.comparing( PersistenceEntry::getName ) );
        return list;
    }

    /**
     * Streams the direct children whose names match the glob pattern.
     * @param glob the pattern
     * @return the children
     */
    public Stream<PersistenceEntry> walk( String glob ) {
        return search( glob ).stream();
    }

    /**
     * Opens the value for reading.
     * @return the stream, or null if the entry holds no value
     */
    public InputStream getInputStream() {
        Path f = valueFile();
        if( !Files.isRegularFile( f ) ) {
            return null;
        }
        try {
            return Files.newInputStream( f );
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Opens the value for writing; the old value is replaced.
     * @return the stream
     * @throws IOException if it can't be written
     */
    public OutputStream getOutputStream() throws IOException {
        Path f = valueFile();
        createFolder( f.getParent() );
        return Files.newOutputStream( f );
    }

    /**
     * Replaces the value with the content of the stream.
     * @param in the new content
     * @throws IOException if it can't be written
     */
    public void setInputStream( InputStream in ) throws IOException {
        Path f = valueFile();
        createFolder( f.getParent() );
        Files.copy( in, f, StandardCopyOption.REPLACE_EXISTING );
    }

    /**
     * Returns the value.
     * @return the bytes, or null if the entry holds no value
     */
    public byte[] getBytes() {
        Path f = valueFile();
        try {
            return Files.isRegularFile( f ) ? Files.readAllBytes( f ) : null;
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Replaces the value.
     * @param bytes the new value
     */
    public void setBytes( byte[] bytes ) {
        try {
            setInputStream( new ByteArrayInputStream( bytes ) );
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Returns the value as UTF-8 text.
     * @return the text, or null if the entry holds no value
     */
    public String getString() {
        byte[] bytes = getBytes();
        return bytes == null ? null : new String( bytes, StandardCharsets.UTF_8 );
    }

    /**
     * Replaces the value with UTF-8 text.
     * @param value the text
     */
    public void setString( String value ) {
        setBytes( value.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Returns the time of the last change.
     * @return the milliseconds, 0 if the entry doesn't exist
     */
    public long lastModified() {
        try {
            return Files.exists( file() ) ? Files.getLastModifiedTime( file() ).toMillis() : 0;
        } catch( IOException e ) {
            return 0;
        }
    }

    /**
     * Returns the size of the value.
     * @return the count of bytes, 0 if there is no value
     */
    public long size() {
        try {
            return Files.isRegularFile( valueFile() ) ? Files.size( valueFile() ) : 0;
        } catch( IOException e ) {
            return 0;
        }
    }

    /**
     * Returns a URL that reads the value.
     * @return the URL
     */
    public URL toURL() {
        try {
            return valueFile().toUri().toURL();
        } catch( MalformedURLException e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Deletes the value of this entry; a folder is deleted only if empty.
     */
    public void deleteValue() {
        try {
            Files.deleteIfExists( valueFile() );
            if( Files.isDirectory( file() ) && getChildren().isEmpty() ) {
                Files.deleteIfExists( file() );
            }
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Deletes this entry with all entries below it.
     */
    public void deleteTree() {
        Path f = file();
        if( !Files.exists( f ) ) {
            return;
        }
        try( Stream<Path> all = Files.walk( f ) ) {
            for( Path p : (Iterable<Path>)all.sorted( Comparator.reverseOrder() )::iterator ) {
                Files.deleteIfExists( p );
            }
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Moves this entry with all entries below it to another path of the same persistence.
     * @param target the new path from the root, '/'-separated
     */
    public void moveTo( String target ) {
        Path dest = new PersistenceEntry( root, "" ).resolve( target ).file();
        try {
            Files.createDirectories( dest.getParent() );
            Files.move( file(), dest, StandardCopyOption.REPLACE_EXISTING );
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof PersistenceEntry && ((PersistenceEntry)obj).root.equals( root ) && ((PersistenceEntry)obj).path.equals( path );
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return getPath();
    }
}
