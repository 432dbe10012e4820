// Part of the stand-in for the platform's web API: serves the classes annotated with @ApiEndpoint; not the maker's code.
package com.inet.plugin.webapi.api;

import com.inet.http.ClientMessageException;
import com.inet.http.JsonAccess;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.annotation.Action;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Commit;
import com.inet.plugin.webapi.api.annotation.Create;
import com.inet.plugin.webapi.api.annotation.Delete;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;
import com.inet.plugin.webapi.api.annotation.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves the registered endpoint classes ({@link ApiEndpointRegistration}) at their paths below "/api":
 * <ul>
 * <li>GET on the path: the static {@code @Get} method (the list); POST: the static {@code @Create} method, then the
 * body's properties are set ({@code @Set}) and {@code @Commit} is called;</li>
 * <li>GET on "path/{id}": the static {@code @Resolve} method; PATCH or PUT: resolve, set the body's properties,
 * commit; DELETE: resolve, then {@code @Delete};</li>
 * <li>{@code @Action} methods at "path/action" (static) or "path/{id}/action" (on the resolved object).</li>
 * </ul>
 * Objects are written as the map of their {@code @Get} fields and getters. The method parameters are filled by type:
 * the endpoint objects of the "{name}" parts of the path, the path values, {@link ApiPreviewMode}, uploaded files,
 * the request and response, the body (read from JSON), and query parameters by name.
 */
final class ApiEndpointDispatcher {

    private ApiEndpointDispatcher() {
    }

    /**
     * Answers a request whose path names no web API extension.
     * @param request the request
     * @param response the response
     * @param tokens the path tokens below "/api" in their original case
     * @throws IOException if writing fails
     */
    static void dispatch( HttpServletRequest request, HttpServletResponse response, List<String> tokens ) throws IOException {
        List<ApiEndpointRegistration<?>> registrations = new ArrayList<>();
        for( ApiEndpointRegistration<?> r : ServerPluginManager.getInstance().get( ApiEndpointRegistration.class ) ) {
            if( r.getEndpointClass().getAnnotation( ApiEndpoint.class ) != null && r.isAvailable() ) {
                registrations.add( r );
            }
        }
        try {
            Call call = new Call( request, response, registrations );
            if( !call.run( tokens ) ) {
                ResponseWriter.error( response, HttpServletResponse.SC_NOT_FOUND, "not_found", "No endpoint for " + request.getPathInfo() );
            }
        } catch( ApiException e ) {
            WebApiDispatcher.writeApiError( response, e );
        } catch( ClientMessageException | IllegalArgumentException e ) {
            ResponseWriter.error( response, HttpServletResponse.SC_BAD_REQUEST, "bad_request", e.getMessage() );
        } catch( SecurityException e ) {
            ResponseWriter.error( response, HttpServletResponse.SC_FORBIDDEN, "forbidden", e.getMessage() );
        }
    }

    private static List<String> split( String path ) {
        List<String> result = new ArrayList<>();
        for( String s : path.split( "/" ) ) {
            if( !s.isEmpty() ) {
                result.add( s );
            }
        }
        return result;
    }

    /**
     * One request to the endpoints.
     */
    private static final class Call {

        private final HttpServletRequest request;
        private final HttpServletResponse response;
        private final List<ApiEndpointRegistration<?>> registrations;
        private final Map<Class<?>, Object> resolved = new LinkedHashMap<>();
        private final List<String> pathValues = new ArrayList<>();
        private String body;
        private boolean bodyRead;

        Call( HttpServletRequest request, HttpServletResponse response, List<ApiEndpointRegistration<?>> registrations ) {
            this.request = request;
            this.response = response;
            this.registrations = registrations;
        }

        /**
         * Finds the endpoint with the longest path that matches the start of the tokens and answers the request.
         */
        boolean run( List<String> tokens ) throws IOException {
            Class<?> best = null;
            int bestLength = -1;
            for( ApiEndpointRegistration<?> r : registrations ) {
                List<String> template = split( r.getEndpointClass().getAnnotation( ApiEndpoint.class ).path() );
                if( template.size() > bestLength && matches( template, tokens ) ) {
                    best = r.getEndpointClass();
                    bestLength = template.size();
                }
            }
            if( best == null ) {
                return false;
            }
            List<String> template = split( best.getAnnotation( ApiEndpoint.class ).path() );
            resolveParents( template, tokens );
            List<String> rest = tokens.subList( template.size(), tokens.size() );
            String method = request.getMethod().toUpperCase( Locale.ROOT );

            Method action = findAction( best, rest, method );
            if( action != null ) {
                Object target = null;
                if( !Modifier.isStatic( action.getModifiers() ) ) {
                    target = resolve( best, rest.get( 0 ) );
                    pathValues.remove( pathValues.size() - 1 );
                }
                Object result = invoke( action, target );
                Action a = action.getAnnotation( Action.class );
                if( !response.isCommitted() ) {
                    if( action.getReturnType() == void.class ) {
                        response.setStatus( HttpServletResponse.SC_NO_CONTENT );
                    } else if( result instanceof InputStream ) {
                        response.setContentType( a.produces() );
                        try( InputStream in = (InputStream)result ) {
                            in.transferTo( response.getOutputStream() );
                        }
                    } else if( result instanceof byte[] ) {
                        response.setContentType( a.produces() );
                        response.getOutputStream().write( (byte[])result );
                    } else {
                        ResponseWriter.json( response, view( result ) );
                    }
                }
                return true;
            }
            if( rest.isEmpty() ) {
                if( method.equals( "GET" ) ) {
                    Method list = find( best, Get.class, true );
                    if( list == null ) {
                        return false;
                    }
                    ResponseWriter.json( response, view( invoke( list, null ) ) );
                    return true;
                }
                if( method.equals( "POST" ) ) {
                    Method create = find( best, Create.class, true );
                    if( create == null ) {
                        return false;
                    }
                    Object created = invoke( create, null );
                    applyBodyAndCommit( created );
                    ResponseWriter.json( response, HttpServletResponse.SC_CREATED, view( created ) );
                    return true;
                }
                return false;
            }
            if( rest.size() != 1 ) {
                return false;
            }
            Object item = resolve( best, rest.get( 0 ) );
            switch( method ) {
                case "GET":
                    ResponseWriter.json( response, view( item ) );
                    return true;
                case "PUT":
                case "PATCH":
                    applyBodyAndCommit( item );
                    ResponseWriter.json( response, view( item ) );
                    return true;
                case "DELETE":
                    Method delete = find( best, Delete.class, false );
                    if( delete == null ) {
                        return false;
                    }
                    invoke( delete, item );
                    response.setStatus( HttpServletResponse.SC_NO_CONTENT );
                    return true;
                default:
                    return false;
            }
        }

        private boolean matches( List<String> template, List<String> tokens ) {
            if( tokens.size() < template.size() ) {
                return false;
            }
            for( int i = 0; i < template.size(); i++ ) {
                String t = template.get( i );
                if( !(t.startsWith( "{" ) && t.endsWith( "}" )) && !t.equalsIgnoreCase( tokens.get( i ) ) ) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Resolves the endpoint objects of the "{name}" parts of the template, from the left.
         */
        private void resolveParents( List<String> template, List<String> tokens ) throws IOException {
            for( int i = 0; i < template.size(); i++ ) {
                String t = template.get( i );
                if( t.startsWith( "{" ) && t.endsWith( "}" ) ) {
                    Class<?> parent = null;
                    for( ApiEndpointRegistration<?> r : registrations ) {
                        List<String> p = split( r.getEndpointClass().getAnnotation( ApiEndpoint.class ).path() );
                        if( p.size() == i && matches( p, tokens ) ) {
                            parent = r.getEndpointClass();
                        }
                    }
                    if( parent != null ) {
                        resolve( parent, tokens.get( i ) );
                        pathValues.remove( pathValues.size() - 1 );
                    } else {
                        pathValues.add( tokens.get( i ) );
                    }
                }
            }
        }

        /**
         * Calls the {@code @Resolve} method of an endpoint for a path value; 404 if it finds nothing.
         */
        private Object resolve( Class<?> endpoint, String value ) throws IOException {
            Method resolve = find( endpoint, Resolve.class, true );
            if( resolve == null ) {
                throw ApiException.notFound( "not_found", "The object can not be addressed." );
            }
            pathValues.add( value );
            Object result = invoke( resolve, null );
            if( result == null ) {
                throw ApiException.notFound( "not_found", "The object does not exist." );
            }
            resolved.put( endpoint, result );
            return result;
        }

        private Method findAction( Class<?> endpoint, List<String> rest, String httpMethod ) {
            for( Method m : endpoint.getMethods() ) {
                Action a = m.getAnnotation( Action.class );
                if( a == null || !a.method().name().equals( httpMethod ) ) {
                    continue;
                }
                List<String> path = split( a.path() );
                if( !Modifier.isStatic( m.getModifiers() ) ) {
                    path.add( 0, "{id}" );
                }
                if( path.size() != rest.size() || !matches( path, rest ) ) {
                    continue;
                }
                for( int i = 0; i < path.size(); i++ ) {
                    boolean itemId = i == 0 && !Modifier.isStatic( m.getModifiers() );
                    if( path.get( i ).startsWith( "{" ) && !itemId ) {
                        pathValues.add( rest.get( i ) );
                    }
                }
                return m;
            }
            return null;
        }

        private Method find( Class<?> endpoint, Class<? extends java.lang.annotation.Annotation> annotation, boolean isStatic ) {
            for( Method m : endpoint.getMethods() ) {
                if( m.getAnnotation( annotation ) != null && Modifier.isStatic( m.getModifiers() ) == isStatic ) {
                    return m;
                }
            }
            return null;
        }

        /**
         * Calls a method with its parameters filled by type.
         */
        private Object invoke( Method method, Object target ) throws IOException {
            Parameter[] params = method.getParameters();
            Object[] args = new Object[params.length];
            int pathIndex = 0;
            for( int i = 0; i < params.length; i++ ) {
                Class<?> type = params[i].getType();
                Type generic = params[i].getParameterizedType();
                if( type.getAnnotation( ApiEndpoint.class ) != null && resolved.containsKey( type ) ) {
                    args[i] = resolved.get( type );
                } else if( type == ApiPreviewMode.class ) {
                    args[i] = "true".equalsIgnoreCase( request.getParameter( "preview" ) ) ? ApiPreviewMode.ENABLED : ApiPreviewMode.DISABLED;
                } else if( type == HttpServletRequest.class ) {
                    args[i] = request;
                } else if( type == HttpServletResponse.class ) {
                    args[i] = response;
                } else if( type == ApiUploadedFile.class || (type == List.class && generic instanceof ParameterizedType
                                && ((ParameterizedType)generic).getActualTypeArguments()[0] == ApiUploadedFile.class) ) {
                    List<ApiUploadedFile> files = uploads();
                    args[i] = type == List.class ? files : files.isEmpty() ? null : files.get( 0 );
                } else if( isSimple( type ) ) {
                    String value = params[i].isNamePresent() ? request.getParameter( params[i].getName() ) : null;
                    if( value == null && pathIndex < pathValues.size() ) {
                        value = pathValues.get( pathIndex++ );
                    }
                    args[i] = convert( value, type );
                } else if( type.isRecord() && (body() == null || body().isBlank()) ) {
                    // a request record without a body (e.g. an upload with no options) has its components unset
                    args[i] = JsonAccess.fromJson( "{}", generic );
                } else {
                    args[i] = JsonAccess.fromJson( body(), generic );
                }
            }
            try {
                method.setAccessible( true );
                return method.invoke( target, args );
            } catch( InvocationTargetException e ) {
                Throwable cause = e.getCause();
                if( cause instanceof RuntimeException ) {
                    throw (RuntimeException)cause;
                }
                if( cause instanceof IOException ) {
                    throw (IOException)cause;
                }
                throw new ApiException( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "internal_error", String.valueOf( cause ), List.of(), cause );
            } catch( IllegalAccessException e ) {
                throw new ApiException( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "internal_error", e.toString(), List.of(), e );
            }
        }

        private List<ApiUploadedFile> uploads() throws IOException {
            List<ApiUploadedFile> files = new ArrayList<>();
            String type = request.getContentType();
            if( type == null || !type.startsWith( "multipart/" ) ) {
                return files;
            }
            try {
                for( Part part : request.getParts() ) {
                    if( part.getSubmittedFileName() != null ) {
                        files.add( new ApiUploadedFile( part ) );
                    }
                }
            } catch( jakarta.servlet.ServletException e ) {
                throw new IOException( e );
            }
            return files;
        }

        private String body() throws IOException {
            if( !bodyRead ) {
                bodyRead = true;
                String type = request.getContentType();
                if( type != null && type.startsWith( "multipart/" ) ) {
                    body = request.getParameter( "body" );
                } else {
                    body = new String( request.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
                }
            }
            return body;
        }

        /**
         * Sets the body's properties on an endpoint object and calls its {@code @Commit} method.
         */
        private void applyBodyAndCommit( Object target ) throws IOException {
            Object parsed = JsonAccess.fromJson( body(), Map.class );
            if( parsed instanceof Map ) {
                for( Map.Entry<?, ?> entry : ((Map<?, ?>)parsed).entrySet() ) {
                    setProperty( target, String.valueOf( entry.getKey() ), entry.getValue() );
                }
            }
            Method commit = find( target.getClass(), Commit.class, false );
            if( commit != null ) {
                invoke( commit, target );
            }
        }

        private void setProperty( Object target, String name, Object value ) throws IOException {
            String setter = "set" + Character.toUpperCase( name.charAt( 0 ) ) + name.substring( 1 );
            for( Method m : target.getClass().getMethods() ) {
                if( m.getName().equals( setter ) && m.getParameterCount() == 1 && m.getAnnotation( Set.class ) != null ) {
                    Object arg = JsonAccess.fromJson( JsonAccess.toJson( value ), m.getGenericParameterTypes()[0] );
                    try {
                        m.setAccessible( true );
                        m.invoke( target, arg );
                    } catch( InvocationTargetException e ) {
                        if( e.getCause() instanceof RuntimeException ) {
                            throw (RuntimeException)e.getCause();
                        }
                        throw new IOException( e.getCause() );
                    } catch( IllegalAccessException e ) {
                        throw new IOException( e );
                    }
                    return;
                }
            }
            for( Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass() ) {
                for( Field f : c.getDeclaredFields() ) {
                    if( f.getName().equals( name ) ) {
                        if( f.getAnnotation( Set.class ) == null || Modifier.isFinal( f.getModifiers() ) ) {
                            throw ApiException.badRequest( "property_read_only", "The property " + name + " can not be set.", "body", name );
                        }
                        try {
                            f.setAccessible( true );
                            f.set( target, value == null ? null : JsonAccess.fromJson( JsonAccess.toJson( value ), f.getGenericType() ) );
                        } catch( IllegalAccessException e ) {
                            throw new IOException( e );
                        }
                        return;
                    }
                }
            }
            throw ApiException.badRequest( "property_unknown", "Unknown property " + name + ".", "body", name );
        }

        /**
         * Turns endpoint objects into the maps of their {@code @Get} properties; other values stay.
         */
        private Object view( Object value ) {
            if( value == null ) {
                return null;
            }
            if( value instanceof List ) {
                List<Object> list = new ArrayList<>();
                for( Object o : (List<?>)value ) {
                    list.add( view( o ) );
                }
                return list;
            }
            if( value.getClass().getAnnotation( ApiEndpoint.class ) == null ) {
                return value;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            List<Class<?>> classes = new ArrayList<>();
            for( Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass() ) {
                classes.add( 0, c );
            }
            for( Class<?> c : classes ) {
                for( Field f : c.getDeclaredFields() ) {
                    if( f.getAnnotation( Get.class ) != null ) {
                        try {
                            f.setAccessible( true );
                            map.put( f.getName(), f.get( value ) );
                        } catch( IllegalAccessException e ) {
                            // not readable: left out
                        }
                    }
                }
            }
            for( Method m : value.getClass().getMethods() ) {
                if( m.getAnnotation( Get.class ) != null && !Modifier.isStatic( m.getModifiers() ) && m.getParameterCount() == 0 ) {
                    String name = m.getName().startsWith( "get" ) ? m.getName().substring( 3 ) : m.getName().startsWith( "is" ) ? m.getName().substring( 2 ) : m.getName();
                    name = name.isEmpty() ? m.getName() : Character.toLowerCase( name.charAt( 0 ) ) + name.substring( 1 );
                    try {
                        map.put( name, m.invoke( value ) );
                    } catch( ReflectiveOperationException e ) {
                        // not readable: left out
                    }
                }
            }
            return map;
        }
    }

    private static boolean isSimple( Class<?> type ) {
        return type.isPrimitive() || type == String.class || type == GUID.class || Number.class.isAssignableFrom( type ) || type == Boolean.class
                        || type.isEnum();
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static Object convert( String value, Class<?> type ) {
        if( value == null ) {
            if( type == boolean.class ) {
                return false;
            }
            return type.isPrimitive() ? convert( "0", type ) : null;
        }
        try {
            if( type == String.class ) {
                return value;
            } else if( type == GUID.class ) {
                return GUID.valueOf( value );
            } else if( type == int.class || type == Integer.class ) {
                return Integer.valueOf( value.trim() );
            } else if( type == long.class || type == Long.class ) {
                return Long.valueOf( value.trim() );
            } else if( type == double.class || type == Double.class ) {
                return Double.valueOf( value.trim() );
            } else if( type == boolean.class || type == Boolean.class ) {
                return Boolean.valueOf( value.trim() );
            } else if( type.isEnum() ) {
                return Enum.valueOf( (Class<Enum>)type, value.trim().toUpperCase( Locale.ROOT ) );
            }
        } catch( IllegalArgumentException e ) {
            throw ApiException.badRequest( "value_invalid", "Not a valid value: " + value );
        }
        return value;
    }
}
