/*
 * Implements a servlet response that records status, headers, content type, encoding and locale in
 * memory, and drops the body unless a subclass overrides getOutputStream. Header names are stored
 * lowercased in one insertion-ordered map, so lookups are case-insensitive and getHeaderNames
 * returns lowercased names. getWriter wraps whatever getOutputStream returns, and flushBuffer
 * pushes writer text down to that stream.
 */
package com.inet.http.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

/**
 * A response that goes nowhere: for running a servlet inside the server to get its output, subclasses override
 * {@link #getOutputStream()}. By default the output is dropped; status and headers are kept.
 */
public class NopHttpServletResponse implements HttpServletResponse {

    /**
     * The key is the lowercased header name: "Content-Length" is stored as "content-length". The
     * list holds values in the order they were added.
     */
    private final Map<String, List<String>> headers = new LinkedHashMap<>();

    private int status = SC_OK;

    private String contentType;

    /**
     * Read only when getWriter first creates the writer; a later setCharacterEncoding does not
     * change an existing writer.
     */
    private String characterEncoding = StandardCharsets.UTF_8.name();

    private Locale locale = Locale.getDefault();

    private PrintWriter writer;

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        return new ServletOutputStream() {

            @Override
            public void write( int b ) {
                // dropped
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener( WriteListener writeListener ) {
                // writes never block
            }
        };
    }

    /**
     * Created once and cached with the encoding set at that moment; it encodes into the stream
     * from getOutputStream.
     */
    @Override
    public PrintWriter getWriter() throws IOException {
        if( writer == null ) {
            OutputStream out = getOutputStream();
            writer = new PrintWriter( new OutputStreamWriter( out, characterEncoding ) );
        }
        return writer;
    }

    @Override
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public void setCharacterEncoding( String charset ) {
        this.characterEncoding = charset;
    }

    @Override
    public void setContentLength( int len ) {
        setIntHeader( "Content-Length", len );
    }

    @Override
    public void setContentLengthLong( long len ) {
        setHeader( "Content-Length", Long.toString( len ) );
    }

    @Override
    public void setContentType( String type ) {
        // Kept in its own field, not the header map, so getHeader("Content-Type") stays null
        // unless that header is set directly.
        this.contentType = type;
    }

    @Override
    public void setBufferSize( int size ) {
        // no buffer
    }

    @Override
    public int getBufferSize() {
        return 0;
    }

    @Override
    public void flushBuffer() throws IOException {
        // The OutputStreamWriter buffers encoded bytes, so without this flush, text written
        // through getWriter may not reach a subclass's stream.
        if( writer != null ) {
            writer.flush();
        }
    }

    @Override
    public void resetBuffer() {
        // no buffer
    }

    @Override
    public boolean isCommitted() {
        // Always false, so callers may still reset the response or set headers after writing.
        return false;
    }

    @Override
    public void reset() {
        // Clears headers, status and content type only; the writer, character encoding and locale
        // are kept.
        headers.clear();
        status = SC_OK;
        contentType = null;
    }

    @Override
    public void setLocale( Locale loc ) {
        this.locale = loc;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public void addCookie( Cookie cookie ) {
        // Records only name=value; cookie attributes such as path or max age are not written into
        // the header.
        addHeader( "Set-Cookie", cookie.getName() + "=" + cookie.getValue() );
    }

    @Override
    public boolean containsHeader( String name ) {
        return headers.containsKey( name.toLowerCase( Locale.ROOT ) );
    }

    @Override
    public String encodeURL( String url ) {
        return url;
    }

    @Override
    public String encodeRedirectURL( String url ) {
        return url;
    }

    @Override
    public void sendError( int sc, String msg ) throws IOException {
        // Only the status is kept; the message is dropped and the body is left as it is.
        status = sc;
    }

    @Override
    public void sendError( int sc ) throws IOException {
        status = sc;
    }

    @Override
    public void sendRedirect( String location ) throws IOException {
        // Records 302 and replaces any earlier Location header with the given location, unchanged.
        status = SC_FOUND;
        setHeader( "Location", location );
    }

    @Override
    public void setDateHeader( String name, long date ) {
        // Stores the epoch milliseconds as a decimal string, so 0 becomes "0" rather than an HTTP
        // date.
        setHeader( name, Long.toString( date ) );
    }

    @Override
    public void addDateHeader( String name, long date ) {
        addHeader( name, Long.toString( date ) );
    }

    @Override
    public void setHeader( String name, String value ) {
        List<String> values = new ArrayList<>();
        values.add( value );
        headers.put( name.toLowerCase( Locale.ROOT ), values );
    }

    @Override
    public void addHeader( String name, String value ) {
        headers.computeIfAbsent( name.toLowerCase( Locale.ROOT ), k -> new ArrayList<>() ).add( value );
    }

    @Override
    public void setIntHeader( String name, int value ) {
        setHeader( name, Integer.toString( value ) );
    }

    @Override
    public void addIntHeader( String name, int value ) {
        addHeader( name, Integer.toString( value ) );
    }

    @Override
    public void setStatus( int sc ) {
        status = sc;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String getHeader( String name ) {
        List<String> values = headers.get( name.toLowerCase( Locale.ROOT ) );
        // Returns the first value: after addHeader("X", "a") and addHeader("X", "b"), the result
        // is "a".
        return values == null || values.isEmpty() ? null : values.get( 0 );
    }

    @Override
    public Collection<String> getHeaders( String name ) {
        List<String> values = headers.get( name.toLowerCase( Locale.ROOT ) );
        // Returns a copy, so changes by the caller do not alter the stored values; an unknown name
        // gives an empty list.
        return values == null ? new ArrayList<>() : new ArrayList<>( values );
    }

    @Override
    public Collection<String> getHeaderNames() {
        return new ArrayList<>( headers.keySet() );
    }
}
