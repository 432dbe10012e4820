// Stand-in for the platform's combiner of resources into served files, written from the program's calls; not the maker's code.
package com.inet.file;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import com.inet.classloader.I18nMessages;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.SupplierWithIOException;
import com.inet.plugin.ServerPluginManager;

/**
 * Combines the resources that the plugins register with {@link CombinedFileDescription}s for one application into
 * the files that the web interface loads.
 */
public class FileCombiner {

    private final String appKey;

    /**
     * @param appKey the key of the application whose files are combined
     */
    public FileCombiner( String appKey ) {
        this.appKey = appKey;
    }

    /**
     * @param fileName the name of a file
     * @return all registered parts of the file in the order of their priority, or null if there is none
     */
    @Nullable
    public CombinedFile getCombinedFile( String fileName ) {
        List<CombinedFileDescription> parts = new ArrayList<>();
        for( CombinedFileDescription desc : ServerPluginManager.getInstance().get( CombinedFileDescription.class ) ) {
            if( appKey.equals( desc.getAppKey() ) && fileName.equals( desc.getFileName() ) ) {
                parts.add( desc );
            }
        }
        if( parts.isEmpty() ) {
            return null;
        }
        parts.sort( Comparator.comparingInt( CombinedFileDescription::getPriority ) );
        CombinedFile result = new CombinedFile( parts.get( 0 ).getCombinedFile().getMimeType() );
        for( CombinedFileDescription desc : parts ) {
            result.urls.addAll( desc.getCombinedFile().urls );
            result.messages.addAll( desc.getCombinedFile().messages );
            result.runtimeData.addAll( desc.getCombinedFile().runtimeData );
        }
        return result;
    }

    /**
     * A file made of several resources.
     */
    public static class CombinedFile {

        private final String             mimeType;

        private final List<URL>          urls     = new ArrayList<>();

        private final List<I18nMessages> messages = new ArrayList<>();

        private final List<SupplierWithIOException<InputStream>> runtimeData = new ArrayList<>();

        /**
         * @param mimeType the mime type of the file
         * @param urls the first resources
         */
        public CombinedFile( String mimeType, URL... urls ) {
            this.mimeType = mimeType;
            this.urls.addAll( Arrays.asList( urls ) );
        }

        /**
         * Adds a resource of a class's loader.
         * @param type the class
         * @param path the path of the resource
         */
        public void add( Class<?> type, String path ) {
            URL url = type.getResource( path );
            if( url != null ) {
                urls.add( url );
            }
        }

        /**
         * @param url a resource to add
         */
        public void add( URL url ) {
            if( url != null ) {
                urls.add( url );
            }
        }

        /**
         * Adds content that is made anew each time the file is served; it follows the resources.
         * @param data supplies the content
         */
        public void addRuntimeData( SupplierWithIOException<InputStream> data ) {
            runtimeData.add( data );
        }

        /**
         * @param msg translations that the file's scripts use
         */
        public void addMessages( I18nMessages msg ) {
            messages.add( msg );
        }

        /**
         * @return the mime type
         */
        public String getMimeType() {
            return mimeType;
        }

        /**
         * @return true if the browser may cache the file: it has no content that is made anew each time
         */
        public boolean isCachingAllowed() {
            return runtimeData.isEmpty();
        }

        /**
         * @return the latest change of the resources
         */
        public long getLastModified() {
            long last = 0;
            for( URL url : urls ) {
                try {
                    URLConnection con = url.openConnection();
                    last = Math.max( last, con.getLastModified() );
                } catch( IOException e ) {
                    // not readable: does not count
                }
            }
            return last;
        }

        /**
         * @return the content of all resources and then of the runtime data, each followed by a line break
         * @throws IOException if a resource can't be read
         */
        public InputStream getStream() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for( URL url : urls ) {
                try( InputStream in = url.openStream() ) {
                    in.transferTo( out );
                }
                out.write( '\n' );
            }
            for( SupplierWithIOException<InputStream> data : runtimeData ) {
                try( InputStream in = data.get() ) {
                    in.transferTo( out );
                }
                out.write( '\n' );
            }
            return new FastByteArrayInputStream( out.toByteArray() );
        }
    }
}
