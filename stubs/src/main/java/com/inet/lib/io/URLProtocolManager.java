// Stand-in for the platform's registry of URL protocols, written from the program's calls; not the maker's code.
package com.inet.lib.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.repository.RepositoryManager;

/**
 * Registry of URL protocol handlers. The first registration installs a factory for the JVM's URLs. The
 * {@link Provider} adds the protocol "data" (RFC 2397), in which the program hands images around, and the protocols
 * "repo" and "drive" of the files in the active report repository (the root of the drive), e.g. "repo:a%20b.rpt" or
 * "drive:/folder/a.rpt".
 */
public class URLProtocolManager {

    private static final Map<String, URLStreamHandler> HANDLERS = new ConcurrentHashMap<>();

    private static boolean                             installed;

    /**
     * Registers a handler.
     * @param protocol the protocol
     * @param handler the handler
     */
    public static synchronized void register( String protocol, URLStreamHandler handler ) {
        HANDLERS.put( protocol, handler );
        if( !installed ) {
            installed = true;
            try {
                URL.setURLStreamHandlerFactory( HANDLERS::get );
            } catch( Error e ) {
                // a factory is already set in this JVM
            }
        }
    }

    /**
     * Provides the handler of "data" URLs; named in META-INF/services/java.net.spi.URLStreamHandlerProvider.
     */
    public static class Provider extends URLStreamHandlerProvider {

        @Override
        public URLStreamHandler createURLStreamHandler( String protocol ) {
            if( "repo".equals( protocol ) || "drive".equals( protocol ) ) {
                return new RepositoryHandler();
            }
            return "data".equals( protocol ) ? new DataHandler() : null;
        }
    }

    /**
     * Opens the file that a "repo:" or "drive:" URL names: its URL-encoded path below the root of the active report
     * repository.
     */
    static class RepositoryHandler extends URLStreamHandler {

        @Override
        protected URLConnection openConnection( URL url ) throws IOException {
            Path root = new File( RepositoryManager.getInstance().getActiveRepository().getLocation() ).toPath().toAbsolutePath().normalize();
            Path file = root.resolve( URLDecoder.decode( url.getFile(), StandardCharsets.UTF_8 ).replaceFirst( "^/+", "" ) ).normalize();
            if( !file.startsWith( root ) ) {
                throw new IOException( "Not in the repository: " + url );
            }
            return file.toUri().toURL().openConnection();
        }
    }

    /**
     * Reads "data:[mediatype][;base64],content" URLs.
     */
    static class DataHandler extends URLStreamHandler {

        @Override
        protected URLConnection openConnection( URL url ) {
            return new URLConnection( url ) {

                private String type;

                private byte[] data;

                @Override
                public void connect() throws IOException {
                    if( data != null ) {
                        return;
                    }
                    String spec = url.getFile();
                    int comma = spec.indexOf( ',' );
                    if( comma < 0 ) {
                        throw new IOException( "Invalid data URL" );
                    }
                    String header = spec.substring( 0, comma );
                    String content = spec.substring( comma + 1 );
                    boolean base64 = header.endsWith( ";base64" );
                    type = base64 ? header.substring( 0, header.length() - 7 ) : header;
                    if( type.isEmpty() ) {
                        type = "text/plain;charset=US-ASCII";
                    }
                    try {
                        data = base64 ? Base64.getMimeDecoder().decode( content ) : URLDecoder.decode( content, StandardCharsets.UTF_8 ).getBytes( StandardCharsets.UTF_8 );
                    } catch( IllegalArgumentException e ) {
                        throw new IOException( "Invalid data URL", e );
                    }
                    connected = true;
                }

                @Override
                public InputStream getInputStream() throws IOException {
                    connect();
                    return new ByteArrayInputStream( data );
                }

                @Override
                public String getContentType() {
                    try {
                        connect();
                    } catch( IOException e ) {
                        return null;
                    }
                    return type;
                }

                @Override
                public long getContentLengthLong() {
                    try {
                        connect();
                    } catch( IOException e ) {
                        return -1;
                    }
                    return data.length;
                }
            };
        }
    }
}
