// Stand-in for the platform's servlet helpers, written from the program's calls; not the maker's code.
package com.inet.shared.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.inet.plugin.fs.ResourceFile;

/**
 * Servlet helpers, for the jakarta and the javax servlet API.
 */
public class ServletUtils {

    /**
     * Sets the Expires header.
     * @param res the response
     * @param millis how long the content stays valid, in milliseconds
     */
    public static void setExpirationHeader( jakarta.servlet.http.HttpServletResponse res, long millis ) {
        res.setDateHeader( "Expires", System.currentTimeMillis() + millis );
    }

    private static String contentDisposition( String fileName, boolean inline ) {
        String encoded = URLEncoder.encode( fileName, StandardCharsets.UTF_8 ).replace( "+", "%20" );
        String ascii = fileName.replaceAll( "[^\\x20-\\x7e]|\"", "_" );
        return ( inline ? "inline" : "attachment" ) + "; filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded;
    }

    private static String mimeType( String name ) {
        String type = URLConnection.guessContentTypeFromName( name );
        return type != null ? type : "application/octet-stream";
    }

    // ---- jakarta.servlet ----

    /**
     * Sends a 404.
     * @param req the request
     * @param res the response
     * @throws IOException if sending fails
     */
    public static void sendFileNotExist( jakarta.servlet.http.HttpServletRequest req, jakarta.servlet.http.HttpServletResponse res ) throws IOException {
        res.sendError( jakarta.servlet.http.HttpServletResponse.SC_NOT_FOUND, "File not found: " + req.getRequestURI() );
    }

    /**
     * Sets the Content-Disposition header.
     * @param res the response
     * @param fileName the name of the file
     * @param inline true to show it in the browser, false to download it
     */
    public static void setContentDisposition( jakarta.servlet.http.HttpServletResponse res, String fileName, boolean inline ) {
        res.setHeader( "Content-Disposition", contentDisposition( fileName, inline ) );
    }

    /**
     * Sends content, or 304 if the browser has it already.
     * @param mimeType the mime type
     * @param lastModified the time of the last change
     * @param length the length, or 0 or less if unknown
     * @param in the content; it is closed
     * @param req the request
     * @param res the response
     * @throws IOException if sending fails
     */
    public static void sendStaticContent( String mimeType, long lastModified, long length, InputStream in, jakarta.servlet.http.HttpServletRequest req,
                                          jakarta.servlet.http.HttpServletResponse res ) throws IOException {
        try( InputStream input = in ) {
            long since = req.getDateHeader( "If-Modified-Since" );
            if( lastModified > 0 && since >= 0 && lastModified / 1000 <= since / 1000 ) {
                res.setStatus( jakarta.servlet.http.HttpServletResponse.SC_NOT_MODIFIED );
                return;
            }
            res.setContentType( mimeType );
            if( lastModified > 0 ) {
                res.setDateHeader( "Last-Modified", lastModified );
            }
            if( length > 0 ) {
                res.setContentLengthLong( length );
            }
            input.transferTo( res.getOutputStream() );
        }
    }

    /**
     * Sends a file, or 404 if there is none.
     * @param file the file, may be null
     * @param req the request
     * @param res the response
     * @throws IOException if sending fails
     */
    public static void sendStaticContent( File file, jakarta.servlet.http.HttpServletRequest req, jakarta.servlet.http.HttpServletResponse res ) throws IOException {
        if( file == null || !file.isFile() ) {
            res.sendError( jakarta.servlet.http.HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        sendStaticContent( mimeType( file.getName() ), file.lastModified(), file.length(), new FileInputStream( file ), req, res );
    }

    /**
     * Sends a file of a plugin.
     * @param file the file
     * @param req the request
     * @param res the response
     * @throws IOException if sending fails
     */
    public static void sendStaticContent( ResourceFile file, jakarta.servlet.http.HttpServletRequest req, jakarta.servlet.http.HttpServletResponse res ) throws IOException {
        sendStaticContent( mimeType( file.getName() ), file.lastModified(), file.length(), file.getInputStream(), req, res );
    }

    /**
     * Sends the content of a URL.
     * @param connection the opened connection
     * @param req the request
     * @param res the response
     * @throws IOException if sending fails
     */
    public static void sendStaticContent( URLConnection connection, jakarta.servlet.http.HttpServletRequest req, jakarta.servlet.http.HttpServletResponse res ) throws IOException {
        String type = connection.getContentType();
        if( type == null || type.startsWith( "content/unknown" ) ) {
            type = mimeType( connection.getURL().getPath() );
        }
        sendStaticContent( type, connection.getLastModified(), connection.getContentLengthLong(), connection.getInputStream(), req, res );
    }

    /**
     * @param req the request
     * @return the Cookie header of the request, with the session cookie
     */
    public static String getSessionClientCookie( jakarta.servlet.http.HttpServletRequest req ) {
        return req.getHeader( "Cookie" );
    }

    // ---- javax.servlet ----

    /**
     * Sets the Content-Disposition header.
     * @param res the response
     * @param fileName the name of the file
     * @param inline true to show it in the browser, false to download it
     */
    public static void setContentDisposition( javax.servlet.http.HttpServletResponse res, String fileName, boolean inline ) {
        res.setHeader( "Content-Disposition", contentDisposition( fileName, inline ) );
    }
}
