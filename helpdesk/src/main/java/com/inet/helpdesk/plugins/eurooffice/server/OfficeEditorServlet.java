/*
 * Serves the document server's requests for an editor session under /office-editor-api, where a
 * token query parameter must resolve to a session before the path picks an endpoint. GET or HEAD
 * on content rechecks read access through the session's DocumentSource and streams the document
 * with its name, type, size and date headers. POST on callback authenticates the JSON body,
 * verifying a signed JWT when a secret is configured. It then saves the downloaded file as final,
 * stages intermediate content in a temp file held by the EditSession, or only acknowledges.
 * Download URLs must lie under a configured server base before they are fetched.
 */
package com.inet.helpdesk.plugins.eurooffice.server;

import com.inet.helpdesk.plugins.eurooffice.source.DocumentInfo;
import com.inet.helpdesk.plugins.eurooffice.source.DocumentSource;
import com.inet.helpdesk.plugins.eurooffice.source.SaveType;
import com.inet.http.PluginServlet;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.Json;
import com.inet.remote.gui.angular.AngularContentService;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Serves the document content and callback endpoints of an editor session for the document server.
 */
public class OfficeEditorServlet implements PluginServlet {

    private static final Logger logger = Logger.getLogger( OfficeEditorServlet.class.getName() );

    /**
     * Supplies the session lookup, the settings and the DocumentSource for each session's source
     * type.
     */
    private final EditorServices services;

    /**
     * @param services the editor services
     */
    public OfficeEditorServlet( @Nonnull EditorServices services ) {
        this.services = services;
    }

    @Override
    public @Nonnull String getPathSpec() {
        return "/office-editor-api";
    }

    @Override
    public void init( @Nonnull ServletConfig config ) throws ServletException {
        // no initialization needed
    }

    @Override
    public void destroy() {
        // nothing to release
    }

    @Override
    public void service( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response )
            throws IOException {
        // Path info is reduced to a bare name, so that null, "" and "/content" compare against the
        // literal endpoint names; "/callback" becomes "callback".
        String path = request.getPathInfo();
        if( path == null ) {
            path = "";
        }
        if( path.startsWith( "/" ) ) {
            path = path.substring( 1 );
        }

        // An unknown or missing token ends with 403 before any dispatch, so neither endpoint runs
        // without a live session.
        EditSession session = services.getSessions().findSession( request.getParameter( "token" ) );
        if( session == null ) {
            response.sendError( HttpServletResponse.SC_FORBIDDEN, "Invalid EuroOffice session token." );
            return;
        }

        // Activity is recorded through the manager for every accepted request, before method or
        // path are checked.
        services.getSessions().touch( session );

        boolean isGet = "GET".equalsIgnoreCase( request.getMethod() );
        boolean isHead = "HEAD".equalsIgnoreCase( request.getMethod() );

        if( "content".equals( path ) && (isGet || isHead) ) {
            serveContent( request, response, session, isHead );
            return;
        }

        if( "callback".equals( path ) && "POST".equalsIgnoreCase( request.getMethod() ) ) {
            handleCallback( request, response, session );
            return;
        }

        // Any other path and method pair, such as GET on callback, gets 404.
        response.sendError( HttpServletResponse.SC_NOT_FOUND );
    }

    private void serveContent( HttpServletRequest request, HttpServletResponse response, EditSession session,
            boolean headOnly )
            throws IOException {
        // getSource throws IllegalArgumentException if the session's source type is not
        // registered.
        DocumentSource source = services.getSource( session.getSourceType() );

        // Read access is rechecked on each fetch for the user who opened the session, so access
        // revoked after opening blocks later downloads.
        if( !source.canRead( session.getUserId(), session.getDocumentReference() ) ) {
            response.sendError( HttpServletResponse.SC_FORBIDDEN, "The user no longer has read access to the document." );
            return;
        }

        DocumentInfo info = source.describeDocumentFor( session.getUserId(), session.getDocumentReference() );
        // Quotes, CR and LF are removed from the title so it can't close the quoted filename or
        // split the header; a"b.docx becomes ab.docx.
        response.setHeader( "Content-Disposition",
                "inline; filename=\"" + info.getTitle().replaceAll( "[\"\r\n]", "" ) + "\"" );
        response.setContentType( info.getMimeType() );

        // A negative size leaves Content-Length unset, and a lastModified of 0 or less sends no
        // Last-Modified header.
        if( info.getSize() >= 0 ) {
            response.setContentLengthLong( info.getSize() );
        }
        if( info.getLastModified() > 0 ) {
            response.setDateHeader( "Last-Modified", info.getLastModified() );
        }

        // HEAD stops after the headers, so the source stream is never opened.
        if( headOnly ) {
            return;
        }

        // The stream is closed here once serveStaticContent returns or throws.
        try( InputStream content = source.openStream( session.getUserId(), session.getDocumentReference() ) ) {
            AngularContentService.serveStaticContent( request, response, content, info.getLastModified(), info.getMimeType(), true );
        }
    }

    private void handleCallback( HttpServletRequest request, HttpServletResponse response, EditSession session )
            throws IOException {
        response.setCharacterEncoding( StandardCharsets.UTF_8.name() );
        response.setContentType( "application/json" );

        Map<Object, Object> callbackData;
        // A null parse result becomes an empty map, so authentication still runs with no body
        // fields.
        try( EncodedReader reader = new EncodedReader( request.getInputStream() ) ) {
            callbackData = new Json().fromJson( reader, HashMap.class, Object.class, Object.class );
        }
        if( callbackData == null ) {
            callbackData = new HashMap<>();
        }

        DocumentServerConfig config = services.getSettings();
        // A null result means a 403 was already sent, so nothing more is written.
        Map<Object, Object> callbackPayload = authenticateCallback( request, response, callbackData, config );
        if( callbackPayload == null ) {
            return;
        }

        // A missing or non-numeric status or forcesavetype parses to -1, which matches neither
        // branch below, so such callbacks are only acknowledged.
        int status = parseStatus( callbackPayload.get( "status" ) );
        int forceSaveType = parseStatus( callbackPayload.get( "forcesavetype" ) );
        String downloadUrl = asString( callbackPayload.get( "url" ) );

        // Status 2, or status 6 with forcesavetype 1, saves as final; status 6 with forcesavetype
        // 0 fails isSaveRequired and falls to staging. Both branches need a non-blank url.
        if( isSaveRequired( status, forceSaveType ) && downloadUrl != null && !downloadUrl.isBlank() ) {
            DocumentSource source = services.getSource( session.getSourceType() );
            // Saving needs both the editable flag captured when the session opened and current
            // write access from the source; failing either gives 403 before any download.
            if( !session.isEditable() || !source.canWrite( session.getUserId(), session.getDocumentReference() ) ) {
                response.sendError( HttpServletResponse.SC_FORBIDDEN, "The editor session is read-only." );
                return;
            }
            try( InputStream content = openDownloadStream( resolveDownloadUrl( downloadUrl, config ) ) ) {
                source.saveDocument( session.getUserId(), session.getDocumentReference(), content, SaveType.FINAL );
                // The staged intermediate file is dropped only after saveDocument succeeds.
                clearStagedContent( session );
            } catch( IOException e ) {
                logger.log( Level.WARNING, "Failed to download final save for session " + session.getSessionId(), e );
                // A failed download or save answers 500 with error 1 in the JSON body.
                response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                writeBody( response, "{\"error\":1}" );
                return;
            }
        } else if( status == 6 && downloadUrl != null && !downloadUrl.isBlank() ) {
            try( InputStream content = openDownloadStream( resolveDownloadUrl( downloadUrl, config ) ) ) {
                stageContent( session, content );
            } catch( IOException e ) {
                logger.log( Level.WARNING, "Failed to stage intermediate content for session " + session.getSessionId(), e );
                response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                writeBody( response, "{\"error\":1}" );
                return;
            }
        }

        // Every remaining case, including callbacks that need no action, answers error 0.
        writeBody( response, "{\"error\":0}" );
    }

    private Map<Object, Object> authenticateCallback( HttpServletRequest request, HttpServletResponse response,
            Map<Object, Object> callbackData, DocumentServerConfig config )
            throws IOException {
        // key is removed from both the body and the verified claims, so it never takes part in the
        // match below.
        callbackData.remove( "key" );

        // Without a configured secret the body itself, minus token, is used as the payload without
        // verification.
        if( !config.isSecretConfigured() ) {
            callbackData.remove( "token" );
            return callbackData;
        }

        // The body's token field comes first; the Authorization header is the fallback, and
        // JwtCodec.verify strips a "Bearer " prefix from it.
        String token = asString( callbackData.get( "token" ) );
        if( token == null || token.isBlank() ) {
            token = request.getHeader( "Authorization" );
        }

        Map<Object, Object> verified = JwtCodec.verify( token, config.getSecret() );
        if( verified == null ) {
            response.sendError( HttpServletResponse.SC_FORBIDDEN, "Invalid document server callback token." );
            return null;
        }

        // Registered JWT claims are dropped so the signed payload can be compared with the plain
        // body fields.
        removeJwtClaims( verified );
        verified.remove( "key" );

        // If the body carries fields besides token, they must equal the verified claims exactly; a
        // body holding only a token uses the claims alone. For example, a body with only status 2
        // against claims with status 2 and a url is rejected.
        HashMap<Object, Object> bodyPayload = new HashMap<>( callbackData );
        bodyPayload.remove( "token" );
        if( !bodyPayload.isEmpty() && !bodyPayload.equals( verified ) ) {
            response.sendError( HttpServletResponse.SC_FORBIDDEN, "Document server callback payload does not match the signed token." );
            return null;
        }
        return verified;
    }

    /**
     * Content-Length is set from the UTF-8 byte count, and the response is flushed at once.
     */
    private static void writeBody( HttpServletResponse response, String body )
            throws IOException {
        byte[] bytes = body.getBytes( StandardCharsets.UTF_8 );
        response.setContentLength( bytes.length );
        response.getOutputStream().write( bytes );
        response.flushBuffer();
    }

    /**
     * Numbers are truncated by intValue, so 2.0 gives 2; numeric strings are parsed; null or
     * anything else gives -1.
     */
    private static int parseStatus( Object value ) {
        if( value instanceof Number n ) {
            return n.intValue();
        }
        if( value instanceof String s ) {
            try {
                return Integer.parseInt( s );
            } catch( NumberFormatException e ) {
                return -1;
            }
        }
        return -1;
    }

    private static boolean isSaveRequired( int status, int forceSaveType ) {
        return status == 2 || (status == 6 && forceSaveType == 1);
    }

    /**
     * The full copy finishes before the lock is taken, so a failed copy deletes only its own temp
     * file and leaves the staged one in place.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Constructs temporary files only")
    private static void stageContent( EditSession session, InputStream content )
            throws IOException {
        Path staged = Files.createTempFile( "eurooffice-session-" + session.getSessionId() + "-", ".tmp" );
        try {
            Files.copy( content, staged, StandardCopyOption.REPLACE_EXISTING );
        } catch( IOException e ) {
            Files.deleteIfExists( staged );
            throw e;
        }
        // Locking the session, the same monitor EditSession's accessors use, makes the swap atomic
        // with clearStagedContent; the replaced file is deleted as the new one is set.
        synchronized( session ) {
            Path previous = session.getStagedFile();
            if( previous != null ) {
                Files.deleteIfExists( previous );
            }
            session.setStagedFile( staged );
        }
    }

    /**
     * A delete failure is only logged and the reference is cleared anyway, so a final save never
     * fails on cleanup.
     */
    private static void clearStagedContent( EditSession session ) {
        synchronized( session ) {
            Path staged = session.getStagedFile();
            if( staged != null ) {
                try {
                    Files.deleteIfExists( staged );
                } catch( IOException e ) {
                    logger.warning( "Failed to delete staged content for session " + session.getSessionId() + ": " + e.getMessage() );
                }
                session.clearStagedFile();
            }
        }
    }

    private static String asString( Object value ) {
        // Non-string values, such as a numeric url, yield null and are treated as absent.
        return (value instanceof String s) ? s : null;
    }

    private static void removeJwtClaims( Map<Object, Object> claims ) {
        claims.remove( "iat" );
        claims.remove( "exp" );
        claims.remove( "nbf" );
        claims.remove( "iss" );
        claims.remove( "aud" );
        claims.remove( "sub" );
        claims.remove( "jti" );
    }

    /**
     * URLs under getDocumentServerUrl are rewritten onto getPublicUrl, URLs already under
     * getPublicUrl are used unchanged, and any other URL fails with IOException.
     */
    private @Nonnull String resolveDownloadUrl( @Nonnull String callbackUrl, @Nonnull DocumentServerConfig config )
            throws IOException {
        String publicBase = config.getDocumentServerUrl();
        String internalBase = config.getPublicUrl();
        if( isWithinBaseUrl( callbackUrl, publicBase ) ) {
            return rewriteToInternalUrl( callbackUrl, publicBase, internalBase );
        }
        if( isWithinBaseUrl( callbackUrl, internalBase ) ) {
            return callbackUrl;
        }
        throw new IOException( "Unexpected document server download URL." );
    }

    /**
     * The prefix must end on a boundary: base B accepts B, B/x and B?q but not Bx, and a blank
     * base matches nothing.
     */
    private static boolean isWithinBaseUrl( @Nonnull String url, @Nonnull String baseUrl ) {
        if( baseUrl.isBlank() || !url.startsWith( baseUrl ) ) {
            return false;
        }
        return url.length() == baseUrl.length()
                || baseUrl.endsWith( "/" )
                || baseUrl.endsWith( "?" )
                || url.charAt( baseUrl.length() ) == '/'
                || url.charAt( baseUrl.length() ) == '?';
    }

    /**
     * Trailing slashes are trimmed from both bases before splicing. With public base A/, target C
     * and url A/cache/f, the suffix is /cache/f and the result is C/cache/f.
     */
    private static @Nonnull String rewriteToInternalUrl( @Nonnull String callbackUrl, @Nonnull String publicBase,
            @Nonnull String internalBase )
            throws IOException {
        // Equal bases need no rewrite, and a blank target base can't be spliced, so it fails.
        if( publicBase.equals( internalBase ) ) {
            return callbackUrl;
        }
        if( internalBase.isBlank() ) {
            throw new IOException( "Missing internal document server URL." );
        }

        String publicRoot = stripTrailingSlashes( publicBase );
        String internalRoot = stripTrailingSlashes( internalBase );
        String suffix = callbackUrl.substring( publicRoot.length() );
        if( suffix.isEmpty() ) {
            return internalRoot;
        }
        if( suffix.charAt( 0 ) == '/' || suffix.charAt( 0 ) == '?' ) {
            return internalRoot + suffix;
        }
        return internalRoot + "/" + suffix;
    }

    /**
     * All trailing slashes go, so "///" becomes "".
     */
    private static @Nonnull String stripTrailingSlashes( @Nonnull String value ) {
        int end = value.length();
        while( end > 0 && value.charAt( end - 1 ) == '/' ) {
            end--;
        }
        return value.substring( 0, end );
    }

    /**
     * Redirects are not followed, so only the resolved URL is contacted; connect times out after
     * 15 s and reads after 120 s.
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Is only used in private method using configured document server")
    private static @Nonnull InputStream openDownloadStream( @Nonnull String url )
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL( url ).openConnection();
        connection.setRequestMethod( "GET" );
        connection.setDoInput( true );
        connection.setConnectTimeout( 15000 );
        connection.setReadTimeout( 120000 );
        connection.setInstanceFollowRedirects( false );

        try {
            InputStream input = connection.getInputStream();
            // Closing the returned stream also disconnects, so the try-with-resources blocks in
            // handleCallback release the connection.
            return new java.io.FilterInputStream( input ) {

                @Override
                public void close()
                        throws IOException {
                    super.close();
                    connection.disconnect();
                }
            };
        } catch( IOException e ) {
            // getInputStream throws, for example on an HTTP error status, so the connection is
            // dropped before the exception is rethrown.
            connection.disconnect();
            throw e;
        }
    }
}
