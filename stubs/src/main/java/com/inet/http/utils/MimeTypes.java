// Stand-in for the platform's MimeTypes, written from the program's calls; not the maker's code.
package com.inet.http.utils;

import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;

/**
 * Finds the MIME type of a file by its name.
 */
public class MimeTypes {

    private static final Map<String, String> TYPES = Map.ofEntries( Map.entry( "html", "text/html" ), Map.entry( "htm", "text/html" ),
                    Map.entry( "css", "text/css" ), Map.entry( "js", "application/javascript" ), Map.entry( "json", "application/json" ),
                    Map.entry( "txt", "text/plain" ), Map.entry( "xml", "application/xml" ), Map.entry( "png", "image/png" ),
                    Map.entry( "gif", "image/gif" ), Map.entry( "jpg", "image/jpeg" ), Map.entry( "jpeg", "image/jpeg" ),
                    Map.entry( "svg", "image/svg+xml" ), Map.entry( "ico", "image/x-icon" ), Map.entry( "webp", "image/webp" ),
                    Map.entry( "bmp", "image/bmp" ), Map.entry( "pdf", "application/pdf" ), Map.entry( "zip", "application/zip" ),
                    Map.entry( "jar", "application/java-archive" ), Map.entry( "jnlp", "application/x-java-jnlp-file" ),
                    Map.entry( "eml", "message/rfc822" ), Map.entry( "msg", "application/vnd.ms-outlook" ), Map.entry( "csv", "text/csv" ),
                    Map.entry( "doc", "application/msword" ), Map.entry( "xls", "application/vnd.ms-excel" ),
                    Map.entry( "ppt", "application/vnd.ms-powerpoint" ),
                    Map.entry( "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" ),
                    Map.entry( "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" ),
                    Map.entry( "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" ),
                    Map.entry( "odt", "application/vnd.oasis.opendocument.text" ),
                    Map.entry( "ods", "application/vnd.oasis.opendocument.spreadsheet" ), Map.entry( "rtf", "application/rtf" ),
                    Map.entry( "mp3", "audio/mpeg" ), Map.entry( "mp4", "video/mp4" ), Map.entry( "woff", "font/woff" ),
                    Map.entry( "woff2", "font/woff2" ), Map.entry( "ttf", "font/ttf" ), Map.entry( "gz", "application/gzip" ) );

    /**
     * @param fileName a file name or path
     * @return the MIME type, "application/octet-stream" if unknown
     */
    public static String getMimeType( String fileName ) {
        if( fileName == null ) {
            return "application/octet-stream";
        }
        int dot = fileName.lastIndexOf( '.' );
        String type = dot < 0 ? null : TYPES.get( fileName.substring( dot + 1 ).toLowerCase( Locale.ROOT ) );
        if( type == null ) {
            type = URLConnection.guessContentTypeFromName( fileName );
        }
        return type == null ? "application/octet-stream" : type;
    }
}
