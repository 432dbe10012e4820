// Stand-in for the platform's content service of the browser applications, written from the program's calls; not the maker's code.
package com.inet.remote.gui.angular;

import com.inet.http.utils.MimeTypes;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes static content and the pages of the browser applications.
 */
public class AngularContentService {

    private static final long CACHE_SECONDS = 24 * 3600;

    /**
     * Writes the content of a URL.
     * @param request the request
     * @param response the response
     * @param url the content
     * @param mimeType the MIME type, empty or null to take it from the name
     * @param cacheable true if the client may keep it
     * @throws IOException if reading or writing fails
     */
    public static void serveStaticContent( HttpServletRequest request, HttpServletResponse response, URL url, String mimeType, boolean cacheable )
                    throws IOException {
        serveStaticContent( request, response, url, null, mimeType, cacheable );
    }

    /**
     * Writes the content of a URL.
     * @param request the request
     * @param response the response
     * @param url the content
     * @param lastModified the time of the last change, null to take it from the URL
     * @param mimeType the MIME type, empty or null to take it from the name
     * @param cacheable true if the client may keep it
     * @throws IOException if reading or writing fails
     */
    public static void serveStaticContent( HttpServletRequest request, HttpServletResponse response, URL url, Long lastModified, String mimeType,
                                           boolean cacheable ) throws IOException {
        if( url == null ) {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        URLConnection connection = url.openConnection();
        long modified = lastModified != null ? lastModified.longValue() : connection.getLastModified();
        if( mimeType == null || mimeType.isEmpty() ) {
            mimeType = MimeTypes.getMimeType( url.getPath() );
        }
        try( InputStream in = connection.getInputStream() ) {
            serveStaticContent( request, response, in, modified, mimeType, cacheable );
        }
    }

    /**
     * Writes content from a stream; answers 304 if the client's copy is current.
     * @param request the request
     * @param response the response
     * @param in the content
     * @param lastModified the time of the last change, 0 if unknown
     * @param mimeType the MIME type
     * @param cacheable true if the client may keep it
     * @throws IOException if reading or writing fails
     */
    public static void serveStaticContent( HttpServletRequest request, HttpServletResponse response, InputStream in, long lastModified, String mimeType,
                                           boolean cacheable ) throws IOException {
        if( lastModified > 0 ) {
            long since = -1;
            try {
                since = request.getDateHeader( "If-Modified-Since" );
            } catch( IllegalArgumentException e ) {
                // a malformed header is ignored
            }
            if( since >= 0 && lastModified / 1000 <= since / 1000 ) {
                response.setStatus( HttpServletResponse.SC_NOT_MODIFIED );
                return;
            }
            response.setDateHeader( "Last-Modified", lastModified );
        }
        response.setContentType( mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType );
        response.setHeader( "Cache-Control", cacheable ? "max-age=" + CACHE_SECONDS : "no-cache" );
        if( "HEAD".equals( request.getMethod() ) ) {
            return;
        }
        OutputStream out = response.getOutputStream();
        in.transferTo( out );
        out.flush();
    }

    /**
     * Writes the page of a browser application: its HTML template with the placeholders "${KEY}" replaced by
     * the given values, the page's title ("${TITLE}") and its scripts ("${SCRIPTS}").
     * @param request the request
     * @param response the response
     * @param replacements values for the placeholders, may be null
     * @param metaData the page's description
     * @throws IOException if reading or writing fails
     */
    public static void serveTemplate( HttpServletRequest request, HttpServletResponse response, Map<String, String> replacements, ModuleMetaData metaData )
                    throws IOException {
        URL template = metaData.getTemplate();
        if( template == null ) {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        String html;
        try( InputStream in = template.openStream() ) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            in.transferTo( buffer );
            html = buffer.toString( StandardCharsets.UTF_8 );
        }
        StringBuilder scripts = new StringBuilder();
        String base = request.getContextPath() + metaData.getPath() + "/";
        for( String js : metaData.getJsPaths() ) {
            scripts.append( "<script src=\"" ).append( base ).append( js ).append( "\"></script>\n" );
        }
        html = html.replace( "${TITLE}", metaData.getName() == null ? "" : escape( metaData.getName() ) );
        html = html.replace( "${SCRIPTS}", scripts );
        if( replacements != null ) {
            for( Map.Entry<String, String> entry : replacements.entrySet() ) {
                html = html.replace( "${" + entry.getKey() + "}", entry.getValue() == null ? "" : entry.getValue() );
            }
        }
        response.setContentType( "text/html;charset=UTF-8" );
        response.setHeader( "Cache-Control", "no-cache" );
        response.getOutputStream().write( html.getBytes( StandardCharsets.UTF_8 ) );
    }

    private static String escape( String text ) {
        return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
    }
}
