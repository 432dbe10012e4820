// Stand-in for the platform's stream and file helpers, written from the program's calls; not the maker's code.
package com.inet.lib.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Stream and file helpers. The streams given to them are not closed.
 */
public class IOFunctions {

    /** The program's JSON mapper, used by the JSON helpers. */
    private static final String JSON_CLASS = "com.inet.lib.json.Json";

    /**
     * Copies all bytes of a stream.
     * @param in the source
     * @param out the target
     * @throws IOException if reading or writing fails
     */
    public static void copyData( InputStream in, OutputStream out ) throws IOException {
        in.transferTo( out );
    }

    /**
     * @param in a stream
     * @return all bytes of the stream
     * @throws IOException if reading fails
     */
    public static byte[] readBytes( InputStream in ) throws IOException {
        return in.readAllBytes();
    }

    /**
     * @param in a stream
     * @param charset the encoding
     * @return the text of the stream
     * @throws IOException if reading fails
     */
    public static String readString( InputStream in, Charset charset ) throws IOException {
        return new String( in.readAllBytes(), charset );
    }

    /**
     * @param in a stream
     * @return the text of the stream read as ASCII
     * @throws IOException if reading fails
     */
    public static String readAsciiString( InputStream in ) throws IOException {
        return readString( in, StandardCharsets.US_ASCII );
    }

    /**
     * @param url a resource
     * @return all bytes of the resource
     * @throws IOException if reading fails
     */
    public static byte[] getFileBuffer( URL url ) throws IOException {
        try( InputStream in = url.openStream() ) {
            return in.readAllBytes();
        }
    }

    /**
     * Deletes a directory with its content, or a file.
     * @param dir the directory
     * @throws IOException if something can't be deleted
     */
    public static void deleteDir( Path dir ) throws IOException {
        if( !Files.exists( dir ) ) {
            return;
        }
        try( Stream<Path> walk = Files.walk( dir ) ) {
            for( Path path : (Iterable<Path>)walk.sorted( Comparator.reverseOrder() )::iterator ) {
                Files.delete( path );
            }
        }
    }

    /**
     * Deletes a directory with its content, or a file.
     * @param dir the directory
     * @throws IOException if something can't be deleted
     */
    public static void deleteDir( File dir ) throws IOException {
        deleteDir( dir.toPath() );
    }

    /**
     * Copies a directory with its content. Existing files are replaced.
     * @param source the directory to copy
     * @param target the new directory
     * @throws IOException if copying fails
     */
    public static void copyDirectory( Path source, Path target ) throws IOException {
        try( Stream<Path> walk = Files.walk( source ) ) {
            for( Path path : (Iterable<Path>)walk::iterator ) {
                Path dest = target.resolve( source.relativize( path ).toString() );
                if( Files.isDirectory( path ) ) {
                    Files.createDirectories( dest );
                } else {
                    Files.copy( path, dest, StandardCopyOption.REPLACE_EXISTING );
                }
            }
        }
    }

    /**
     * @param path a relative path from outside
     * @return true if it leaves its base directory
     */
    public static boolean isPathTraversal( String path ) {
        if( path == null ) {
            return false;
        }
        String normalized = path.replace( '\\', '/' );
        if( normalized.startsWith( "/" ) || normalized.matches( "^[A-Za-z]:.*" ) ) {
            return true;
        }
        for( String part : normalized.split( "/" ) ) {
            if( part.equals( ".." ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param location a URL or a file path
     * @return the URL, or null if it is neither
     */
    @Nullable
    public static URL getURLFromString( String location ) {
        if( location == null || location.isEmpty() ) {
            return null;
        }
        try {
            return new URL( location );
        } catch( MalformedURLException e ) {
            if( location.matches( "^[A-Za-z][A-Za-z0-9+.-]+:(?![/\\\\]).*" ) ) {
                return null;
            }
            try {
                return new File( location ).toURI().toURL();
            } catch( MalformedURLException ex ) {
                return null;
            }
        }
    }

    /**
     * @param value an object
     * @return its JSON, or null for null
     */
    @Nullable
    public static String toJsonNullable( @Nullable Object value ) {
        if( value == null ) {
            return null;
        }
        return (String)callJson( "toJson", new Class<?>[] { Object.class }, value );
    }

    /**
     * @param <T> the result type
     * @param json JSON text
     * @param type the type to read
     * @return the object, or null for null or empty text
     */
    @Nullable
    public static <T> T fromJsonNullable( @Nullable String json, Type type ) {
        return fromJsonNullable( json, type, null );
    }

    /**
     * @param <T> the result type
     * @param json JSON text
     * @param type the type to read
     * @param extraFields takes the fields of the JSON that the type does not have, or null
     * @return the object, or null for null or empty text
     */
    @SuppressWarnings( "unchecked" )
    @Nullable
    public static <T> T fromJsonNullable( @Nullable String json, Type type, @Nullable Map<Object, Map<String, String>> extraFields ) {
        if( json == null || json.isEmpty() ) {
            return null;
        }
        if( extraFields == null ) {
            return (T)callJson( "fromJson", new Class<?>[] { String.class, Type.class }, json, type );
        }
        return (T)callJson( "fromJson", new Class<?>[] { String.class, Type.class, Map.class }, json, type, extraFields );
    }

    /**
     * Calls a method of a new instance of the program's JSON mapper, the first public one with the name whose
     * parameters take the arguments.
     */
    private static Object callJson( String name, Class<?>[] types, Object... args ) {
        try {
            Class<?> jsonClass = Class.forName( JSON_CLASS );
            Method method = findMethod( jsonClass, name, args );
            if( method == null ) {
                throw new IllegalStateException( "The JSON mapper " + JSON_CLASS + " has no method " + name + " for " + java.util.Arrays.toString( types ) );
            }
            return method.invoke( jsonClass.getDeclaredConstructor().newInstance(), args );
        } catch( InvocationTargetException e ) {
            Throwable cause = e.getCause();
            if( cause instanceof RuntimeException ) {
                throw (RuntimeException)cause;
            }
            if( cause instanceof Error ) {
                throw (Error)cause;
            }
            throw new IllegalStateException( cause );
        } catch( ReflectiveOperationException e ) {
            throw new IllegalStateException( "The JSON mapper " + JSON_CLASS + " can't be used", e );
        }
    }

    @Nullable
    private static Method findMethod( Class<?> type, String name, Object... args ) {
        for( Method method : type.getMethods() ) {
            Class<?>[] params = method.getParameterTypes();
            if( !method.getName().equals( name ) || params.length != args.length ) {
                continue;
            }
            boolean fits = true;
            for( int i = 0; i < params.length && fits; i++ ) {
                fits = args[i] == null ? !params[i].isPrimitive() : params[i].isInstance( args[i] );
            }
            if( fits ) {
                return method;
            }
        }
        return null;
    }
}
