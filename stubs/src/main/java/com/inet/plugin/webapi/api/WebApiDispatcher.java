// Part of the stand-in for the platform's web API: routes requests below "/api" to the extensions' handlers; not the maker's code.
package com.inet.plugin.webapi.api;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.http.ClientMessageException;
import com.inet.http.JsonAccess;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;
import com.inet.usersandgroups.api.user.UserAccountScope;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes a request below "/api" by its path: the first token names the {@link WebAPIExtension}, each further
 * token a named handler or, else, the generic handler of the handler before, which takes the token as a value.
 * The tokens left go to the last handler. Paths of no extension go to the annotated endpoints
 * ({@link ApiEndpointDispatcher}). A request needs a signed-in user unless a {@link WebAPIAccessProvider} grants it.
 */
public final class WebApiDispatcher {

    private WebApiDispatcher() {
    }

    /**
     * Answers a request below "/api".
     * @param request the request; its path info is the path below "/api"
     * @param response the response
     * @throws IOException if writing fails
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public static void dispatch( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        String pathInfo = request.getPathInfo();
        List<String> tokens = PathTokenizer.convertPathToTokens( pathInfo );
        List<String> original = PathTokenizer.originalTokensFor( pathInfo, tokens );

        WebAPIAccessProvider provider = null;
        if( LoginProcessor.getCurrent() == null ) {
            for( WebAPIAccessProvider p : ServerPluginManager.getInstance().get( WebAPIAccessProvider.class ) ) {
                if( p.isWebApiAccessGranted( request, response ) ) {
                    provider = p;
                    break;
                }
            }
            if( provider == null && !LoginManager.forceLogin( request, response ) ) {
                return;
            }
        }

        try {
            if( tokens.isEmpty() ) {
                List<Map<String, String>> list = new ArrayList<>();
                for( WebAPIExtension ext : ServerPluginManager.getInstance().get( WebAPIExtension.class ) ) {
                    Map<String, String> entry = new LinkedHashMap<>();
                    entry.put( "name", ext.getExtensionName() );
                    entry.put( "displayName", ext.extensionDisplayName() );
                    entry.put( "description", ext.extensionDescription() );
                    list.add( entry );
                }
                ResponseWriter.json( response, list );
                return;
            }
            WebAPIExtension extension = null;
            for( WebAPIExtension ext : ServerPluginManager.getInstance().get( WebAPIExtension.class ) ) {
                if( pathName( ext ).equalsIgnoreCase( tokens.get( 0 ) ) ) {
                    extension = ext;
                }
            }
            if( extension == null ) {
                if( provider != null ) {
                    ResponseWriter.forbidden( response );
                    return;
                }
                ApiEndpointDispatcher.dispatch( request, response, original );
                return;
            }
            List<String> below = new ArrayList<>( tokens.subList( 1, tokens.size() ) );
            if( provider != null && !provider.isAccessToExtensionGranted( extension, request, response, below ) ) {
                if( !response.isCommitted() ) {
                    ResponseWriter.forbidden( response );
                }
                return;
            }
            Permission permission = extension.getRequiredPermission( request, below );
            if( permission != null && !SystemPermissionChecker.checkAccess( permission ) ) {
                ResponseWriter.error( response, HttpServletResponse.SC_FORBIDDEN, "forbidden", "Permission required: " + permission );
                return;
            }

            RequestHandlerNode node = extension;
            RequestHandlerBase handler = null;
            Object parentValue = null;
            int i = 1;
            for( ; i < tokens.size(); i++ ) {
                RequestHandlerBase next = node.getRequestHandler( tokens.get( i ) );
                if( next != null ) {
                    next.setCurrentPathToken( null );
                } else {
                    next = node.getGenericRequestHandler();
                    if( next == null ) {
                        break;
                    }
                    next.setCurrentPathToken( original.get( i ) );
                }
                if( next instanceof RequestHandler.WithParentPathToken ) {
                    ((RequestHandler.WithParentPathToken)next).setParentPathTokenValue( parentValue );
                }
                if( next.getCurrentPathTokenValue() != null ) {
                    parentValue = next.getCurrentPathTokenValue();
                }
                handler = next;
                node = next;
            }
            if( handler == null ) {
                ResponseWriter.error( response, HttpServletResponse.SC_NOT_FOUND, "not_found", "No handler for " + pathInfo );
                return;
            }
            Object input = null;
            if( handler.isMethodAllowedForData( request ) ) {
                input = JsonAccess.fromJson( readBody( request ), handler.getInputType() );
            }
            boolean preview = "true".equalsIgnoreCase( request.getParameter( "preview" ) );
            List<String> rest = new ArrayList<>( tokens.subList( i, tokens.size() ) );
            UserAccountScope scope = provider == null ? null : provider.getUserAccountScopeForHandler( handler, request, response, tokens );
            try {
                Object result = handler.handle( request, response, input, rest, preview );
                if( provider != null ) {
                    provider.postProcessRequest( handler, request, response, result );
                }
                if( handler.shouldSendJsonResponse() && !response.isCommitted() ) {
                    ResponseWriter.json( response, result );
                }
            } finally {
                if( scope != null ) {
                    scope.close();
                }
            }
        } catch( ApiException e ) {
            writeApiError( response, e );
        } catch( ClientMessageException | IllegalArgumentException e ) {
            ResponseWriter.error( response, HttpServletResponse.SC_BAD_REQUEST, "bad_request", e.getMessage() );
        } catch( SecurityException e ) {
            ResponseWriter.error( response, HttpServletResponse.SC_FORBIDDEN, "forbidden", e.getMessage() );
        }
    }

    /**
     * @param extension an extension
     * @return its name as the token of its path: a name may be given as a path, such as "/Attachments"
     */
    private static String pathName( WebAPIExtension extension ) {
        String name = extension.getExtensionName();
        return name.startsWith( "/" ) ? name.substring( 1 ) : name;
    }

    /**
     * Writes an {@link ApiException} as JSON.
     * @param response the response
     * @param e the error
     * @throws IOException if writing fails
     */
    static void writeApiError( HttpServletResponse response, ApiException e ) throws IOException {
        if( response.isCommitted() ) {
            return;
        }
        StringBuilder sb = new StringBuilder( "{\"status\":" ).append( e.getStatus() ).append( ",\"code\":" ).append( JsonAccess.quote( e.getCode() ) )
                        .append( ",\"message\":" ).append( JsonAccess.quote( e.getMessage() ) ).append( ",\"details\":[" );
        String sep = "";
        for( ApiErrorDetail d : e.getDetails() ) {
            sb.append( sep ).append( "{\"location\":" ).append( JsonAccess.quote( d.getLocation() ) ).append( ",\"path\":" ).append( JsonAccess.quote( d.getPath() ) )
              .append( ",\"code\":" ).append( JsonAccess.quote( d.getCode() ) ).append( ",\"message\":" ).append( JsonAccess.quote( d.getMessage() ) ).append( '}' );
            sep = ",";
        }
        sb.append( "]}" );
        response.resetBuffer();
        response.setStatus( e.getStatus() );
        response.setContentType( "application/json;charset=UTF-8" );
        response.getOutputStream().write( sb.toString().getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * @param request the request
     * @return the body text; of an upload the text of its part "json"; null for forms
     * @throws IOException if reading fails
     */
    static String readBody( HttpServletRequest request ) throws IOException {
        String type = request.getContentType();
        if( type != null && type.startsWith( "multipart/" ) ) {
            try {
                Part part = request.getPart( "json" );
                return part == null ? null : new String( part.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
            } catch( ServletException e ) {
                throw new IOException( e );
            }
        }
        if( type != null && type.startsWith( "application/x-www-form-urlencoded" ) ) {
            return null;
        }
        return new String( request.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
    }
}
