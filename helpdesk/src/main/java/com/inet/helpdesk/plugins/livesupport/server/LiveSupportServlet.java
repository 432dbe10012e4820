/*
 * Serves the live support web visitor endpoint under "/livesupport". Each request is first
 * wrapped: the context path gets "/livesupport" appended, sessions are resolved through
 * LiveSupportWebAPIAccessProvider before the container's own session, and the
 * "webapi-access-provider" attribute returns a fixed name. Requests are then routed three ways.
 * "/lib/" serves a combined script wrapped in a function. "/preflight" turns a Base64 id into a
 * session auth token and returns the frontend configuration as JSON. Any other path is forwarded
 * only if it is a web API ticket path, or an attachments path when the attachments plugin is
 * loaded; everything else gets 403 and an AccessDeniedException.
 */
package com.inet.helpdesk.plugins.livesupport.server;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigValue;
import com.inet.error.BaseErrorCode;
import com.inet.file.FileCombiner;
import com.inet.helpdesk.plugins.livesupport.LiveSupportServerPlugin;
import com.inet.helpdesk.plugins.livesupport.server.session.LiveSupportPreflightSessionCache;
import com.inet.helpdesk.plugins.livesupport.server.webapi.LiveSupportWebAPIAccessProvider;
import com.inet.helpdesk.plugins.livesupport.structure.LiveSupportConfigUtils;
import com.inet.helpdesk.plugins.livesupport.structure.LiveSupportStructureProvider;
import com.inet.helpdesk.plugins.livesupport.utils.LiveSupportAttachmentHelper;
import com.inet.http.PluginDispatcherServlet;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.persistence.MaintenanceMode;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoManager;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.remote.gui.angular.AngularContentService;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Servlet for the live support in the web visitor page. Will be called with the token from the "first contact" request, to
 * extract a session object.
 */
@InternalApi
public class LiveSupportServlet extends HttpServlet implements PluginServlet
{
    /**
     * Context for the live support web access.
     */
    public static final String LIVE_SUPPORT_CONTEXT = "/livesupport";

    /**
     * app key in the fileCombiner
     */
    public static final String APP_KEY = "LiveSupport";

    /**
     * Created lazily by the synchronized getFileCombiner, keyed by APP_KEY so it finds the bundles
     * registered under that key.
     */
    private static FileCombiner FILE_COMBINER;

    /**
     * Enable live support config value.
     */
    public static final ConfigValue<Boolean> CAN_PROVIDE_SUPPORT = new ConfigValue<>( LiveSupportConfigUtils.LIVE_SUPPORT_CAN_BE_PROVIDED );

    /**
     * Show time config value.
     */
    private static final ConfigValue<Boolean> SHOW_TIME = new ConfigValue<>( LiveSupportConfigUtils.LIVE_SUPPORT_SHOW_TIME );

    /**
     * Require user name value.
     */
    private static final ConfigValue<LiveSupportStructureProvider.VISIBILITY> REQUIRE_USER_NAME =
            new ConfigValue<>( LiveSupportConfigUtils.LIVE_SUPPORT_USER_NAME_REQUIRED );

    /**
     * Require user mail value.
     */
    private static final ConfigValue<LiveSupportStructureProvider.VISIBILITY> REQUIRE_USER_EMAIL =
            new ConfigValue<>( LiveSupportConfigUtils.LIVE_SUPPORT_EMAIL_REQUIRED );

    /**
     * Allowed size for attachments.
     */
    private static final ConfigValue<Long> MAX_ATTACHMENTS_SIZE =
            new ConfigValue<>( LiveSupportConfigUtils.LIVE_SUPPORT_MAX_ATTACHMENT_SIZE );

    protected static final String LAST_ACCESS_SESSION_ATTR = "lastAccesTime";

    /**
     * Null means the attachments plugin has not been checked yet; hasAttachments fills it on its
     * first call.
     */
    private static Boolean HAS_ATTACHMENTS = null;

    /**
     * @return the path under which this servlet is installed.
     */
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return LIVE_SUPPORT_CONTEXT;
    }

    @Override
    public void service( @Nullable HttpServletRequest request, @Nullable HttpServletResponse response )
            throws ServletException, IOException
    {
        // The parameter is annotated nullable, but a null request fails here with a
        // NullPointerException.
        Objects.requireNonNull( request );
        String pathInfo = request.getPathInfo();
        // A null or empty path becomes "/", so the checks below never see null. A bare "/" matches
        // no route and ends in the forbidden branch.
        if( pathInfo == null || StringFunctions.isEmpty( pathInfo ) )
            pathInfo = "/";
        request = new HttpServletRequestWrapper( request )
        {

            @Override
            public String getContextPath()
            {
                // Appending the servlet context means any URL built from the context path points
                // back into "/livesupport".
                return super.getContextPath() + LIVE_SUPPORT_CONTEXT;
            }

            @Override
            public HttpSession getSession()
            {
                // Routes the no-argument variant through the overridden lookup below, so both
                // variants use the same session resolution.
                return getSession( true );
            }

            @Override
            public HttpSession getSession( boolean create )
            {
                // The live support session bound to the request takes precedence. The container
                // session is used only when none is found, and only created if create is true.
                HttpSession session = LiveSupportWebAPIAccessProvider.sessionForRequest( (HttpServletRequest)getRequest() );
                if( session == null )
                {
                    session = super.getSession( create );
                }
                if( session != null )
                {
                    // The timeout is stretched so the session lives about five more minutes from
                    // now. Example: last accessed 20,000 ms ago gives (20,000 + 300,000) / 1000 =
                    // 320 seconds measured from the last access.
                    double maxIntervalTimout = Math.ceil( (System.currentTimeMillis() + 300_000L - session.getLastAccessedTime()) / 1000L );
                    session.setMaxInactiveInterval( (int)maxIntervalTimout );
                }
                return session;
            }

            @Override
            public Object getAttribute( String name )
            {
                // This one attribute name always returns the fixed access provider name, whatever
                // the wrapped request holds. All other names are passed through.
                if( "webapi-access-provider".equals( name ) )
                {
                    return "LiveSupportWebAPIAccess";
                }
                return super.getAttribute( name );
            }
        };
        // The wrapped request is stored before routing, so later code that reads it from
        // SessionStore sees the wrapper. The response starts as OK, and the branches below may
        // overwrite that status.
        SessionStore.setHttpServletRequest( request );
        ResponseWriter.ok( response );

        if( pathInfo.startsWith( "/lib/" ) )
        {
            FileCombiner combiner = getFileCombiner();
            // Strips "/lib/", for example "/lib/livesupport-fetch-promise.js" becomes
            // "livesupport-fetch-promise.js".
            FileCombiner.CombinedFile combinedFile = combiner.getCombinedFile( pathInfo.substring( 5 ) );
            if( combinedFile != null )
            {
                // The combined script is streamed between a prefix and a suffix. The prefix opens
                // a function with a local object $ whose id is empty. The suffix stores $ on this
                // under $.id and applies the function to the caller's this.
                InputStream input = new SequenceInputStream( Collections.enumeration(
                                                                                      Arrays.asList( new FastByteArrayInputStream(
                                                                                                                                  "(function(){var $={id:''};".getBytes() ),
                                                                                                     combinedFile.getStream(),
                                                                                                     new FastByteArrayInputStream(
                                                                                                                                  ";this[$.id]=$;}).apply(this)".getBytes() ) ) ) );
                // Last-modified time, MIME type and caching flag come from the combined file
                // itself.
                AngularContentService.serveStaticContent( request, response, input, combinedFile.getLastModified(),
                                                          combinedFile.getMimeType(), combinedFile.isCachingAllowed() );
                return;
            }
            // An unknown script name is treated like any disallowed path: 403 plus an exception.
            ResponseWriter.forbidden( response );
            throw new AccessDeniedException( "This ressource is not available.", BaseErrorCode.UserNotLoggedIn );
        }
        else if( "/preflight".equals( pathInfo ) )
        {
            VetoManager vetoManager = VetoManager.getInstance();
            // No token is issued while a veto is active or maintenance mode is anything other than
            // NONE; the client gets 503 instead.
            if( vetoManager.isCurrentlyVetoed() || MaintenanceMode.getState() != MaintenanceMode.NONE )
            {
                ResponseWriter.unavailable( response );
                return;
            }

            String liveSupportId = "";

            try(InputStream stream = request.getInputStream())
            {
                // The body is a JSON string holding Base64 text. Its last decoded character is the
                // restart flag and the rest is the id. Example: decoded "abc1" gives id "abc" with
                // restart true; "abc0" gives restart false.
                liveSupportId = decode( new Json().fromJson( stream, String.class ) );
                boolean restart = liveSupportId.substring( liveSupportId.length() - 1 ).equals( "1" );
                GUID sessionAuthToken =
                        LiveSupportPreflightSessionCache.createSessionAuthToken( liveSupportId.substring( 0,
                                                                                                          liveSupportId.length()
                                                                                                                                    - 1 ),
                                                                                 restart );
                ResponseWriter.json( response, getConfiguration( sessionAuthToken ) );
            }
            catch( Throwable e )
            {
                // Any failure ends here: malformed JSON, invalid Base64, or an empty decoded
                // string making substring throw. It is logged at debug level and answered with
                // 503.
                LiveSupportServerPlugin.LOGGER.debug( "Preflight request produced error: " + e.getMessage() );
                ResponseWriter.unavailable( response );
            }

            return;
        }

        // Only the core web API ticket paths, and attachment paths when the attachments plugin is
        // loaded, are forwarded through the wrapped request.
        if( !pathInfo.startsWith( WebAPIExtension.getCoreServletPathSpac() + "/ticket/" )
            && !(hasAttachments() && LiveSupportAttachmentHelper.pathInfoStartsWithAttachmentsServlet( pathInfo )) )
        {
            ResponseWriter.forbidden( response );
            throw new AccessDeniedException( "This ressource is not available.", BaseErrorCode.UserNotLoggedIn );
        }
        else
        {
            forward( pathInfo, request, response );
        }
    }

    /**
     * Forward the request to the placed servlet.
     *
     * @param path the path the request should be forwarded to
     * @param request the servlet request
     * @param response the servlet response
     * @throws ServletException if the target resource throws this exception
     * @throws IOException if the target resource throws this exception
     */
    protected void forward( final String path, final HttpServletRequest request, final HttpServletResponse response )
            throws ServletException, IOException
    {
        // Delegates to the plugin dispatcher with the wrapped request, so the target sees the live
        // support context path and session.
        PluginDispatcherServlet.forward( path, request, response );
    }

    /**
     * Synchronized so concurrent first requests create only one combiner.
     */
    private synchronized static FileCombiner getFileCombiner()
    {
        if( FILE_COMBINER == null )
        {
            FILE_COMBINER = new FileCombiner( APP_KEY );
        }
        return FILE_COMBINER;
    }

    /**
     * Get configuration for the frontend.
     * 
     * @return Map with basic configuration and sessionAuthToken
     */
    private Map<String, Object> getConfiguration( GUID sessionAuthToken )
    {
        Map<String, Object> configuration = new HashMap<>();

        // Counts active users responsible for the dispatch resource; the frontend receives only
        // whether this count is above zero.
        int supporters = LiveSupportActiveSupporterProvider.getResponsibleUsersForResource( LiveSupportWebAPIAccessProvider.getDispatchToRessource() ).size();

        // If AI is active LiveSupport can be enabled
        boolean aiEnabled = LiveSupportConfigUtils.isAIEnabled();
        // Support is offered if it is configured or if AI is enabled, so AI alone is enough.
        configuration.put( "canBeProvided", CAN_PROVIDE_SUPPORT.get() || aiEnabled );
        configuration.put( "userName", REQUIRE_USER_NAME.get().getValue() );
        configuration.put( "userEmail", REQUIRE_USER_EMAIL.get().getValue() );
        configuration.put( "showTime", SHOW_TIME.get() );
        // The text size sent to the frontend is the fixed value 2000, not a configuration value.
        configuration.put( "textSize", 2000 );
        configuration.put( "hasSupporter", supporters > 0 );
        configuration.put( "hasAISupporter", aiEnabled );
        // The attachment value is the configured maximum size when the attachments plugin is
        // loaded, and 0 otherwise.
        configuration.put( "hasAttachments", hasAttachments() ? MAX_ATTACHMENTS_SIZE.get() : Long.valueOf( 0L ) );
        configuration.put( "token", sessionAuthToken );
        return configuration;
    }

    public static boolean hasAttachments()
    {
        // The plugin's load state is read once and reused for the rest of the process.
        if( HAS_ATTACHMENTS == null )
        {
            HAS_ATTACHMENTS = ServerPluginManager.getInstance().isPluginLoaded( "attachments" );
        }
        return HAS_ATTACHMENTS;
    }

    /**
     * Base64 encode.
     *
     * @param sourceString
     *            String to encode.
     * @return encoded String.
     */
    public static String encode( String sourceString )
    {
        // Both directions use ISO-8859-1, so each character maps to one byte. Characters outside
        // Latin-1 are replaced by '?' when encoding.
        return new String( Base64.getEncoder().encode( sourceString.getBytes( StandardCharsets.ISO_8859_1 ) ), StandardCharsets.ISO_8859_1 );
    }

    /**
     * Base64 decode.
     *
     * @param encodedString
     *            String to decode.
     * @return decoded String.
     */
    public static String decode( String encodedString )
    {
        // Invalid Base64 makes the decoder throw IllegalArgumentException, which the preflight
        // branch catches and answers with 503.
        return new String( Base64.getDecoder().decode( encodedString.getBytes( StandardCharsets.ISO_8859_1 ) ), StandardCharsets.ISO_8859_1 );
    }

}
