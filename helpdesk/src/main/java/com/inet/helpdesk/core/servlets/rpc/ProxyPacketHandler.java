/*
 * Exposes the methods of a remote interface as REST-style calls, using the interface's fully
 * qualified name as the command and the path segment after "/<command>/" as the method name.
 * Arguments are read from the JSON body against the method's generic parameter types. Any
 * LargeContent found in them is bound to a multipart part. The method is then invoked reflectively
 * on this handler, so a subclass must itself implement that interface. The result is written back
 * as JSON, with boxed numbers and characters wrapped first.
 */
package com.inet.helpdesk.core.servlets.rpc;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.helpdesk.shared.rpc.PrimitiveWrapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This PacketHandler can be used to make remote method calls as a RestApi.
 */
public abstract class ProxyPacketHandler implements PacketHandler {

    /**
     * Keyed by method name alone, so overloaded interface methods share one entry and whichever is
     * put last is the one called.
     */
    private Map<String, Method> map = Collections.synchronizedMap( new HashMap<>() );

    /**
     * @return the interface that is callable
     */
    public abstract Class<?> getRemoteInterface();

    /**
     * @return the rest url is automatically the classname
     */
    @Override
    public final String getCommand() {
        return getRemoteInterface().getName();
    }

    /**
     * Called from the rest handler.
     */
    @Override
    public void handle( HttpServletRequest request, Reader jsonData, Writer output ) throws Throwable {
        String restFullCmd = request.getPathInfo();
        if( restFullCmd == null ) {
            throw new IOException( "No restful method name. You use an old version of the client." );
        }
        // Example: command "a.b.Api" and path info "/x/a.b.Api/getFoo" give cmd "/a.b.Api/", and
        // the text after it, "getFoo", is the method name.
        String cmd = "/" + getCommand() + "/";
        int idx = restFullCmd.indexOf( cmd );
        String methodName = restFullCmd.substring( idx + cmd.length() );
        Method method = getMap().get( methodName );
        if( method == null ) {
            throw new IllegalArgumentException( new NoSuchMethodException( methodName ) );
        }
        Type[] paramTypes = method.getGenericParameterTypes();
        Object[] args;
        // The whole JSON body is read as an array of arguments, one per declared parameter,
        // converted to the matching generic types.
        if( paramTypes.length > 0 ) {
            // convert the parameter type
            args = JSON.fromJson( jsonData, paramTypes );
        } else {
            // Method.invoke accepts null arguments for a method without parameters.
            args = null;
        }

        List<LargeContent> attachments = LargeContent.getLargeContent(args);
        // Attachments are matched by position: the i-th LargeContent in the arguments streams from
        // the request part named "attachment" + i.
        if (attachments.size() > 0) {
            for (int i = 0; i < attachments.size(); i++) {
                LargeContent att = attachments.get(i);
                String name = "attachment"+i;
                final Part part = request.getPart(name);
                att.setStreamProvider( new LargeContent.InputStreamProvider() {
                    @Override
                    public InputStream getStream() {
                        try {
                            return part.getInputStream();
                        } catch (IOException e) {
                            // An unreadable part is logged and the provider hands out null instead
                            // of a stream.
                            HDLogger.error( e );
                        }
                        return null;
                    }

                    @Override
                    public long getSize() {
                        return part.getSize();
                    }
                });

            }
        }

        try {
            // Invoked on this handler, which is why the subclass has to implement the remote
            // interface methods.
            Object result = method.invoke( this, args );
            result = wrapIfNecessary( result );
            JSON.toJson( result, output );
        } catch( InvocationTargetException ex ) {
            // unwrap the reflection caused exception
            HDLogger.error( ex );
            // Throws the method's own exception instead of the reflection wrapper, so callers see
            // the real cause.
            throw ex.getCause();
        } catch( Exception ex ) {
            HDLogger.error( ex );
            throw ex;
        }
    }

    @SuppressWarnings("unchecked")
    private Object wrapIfNecessary(Object result) {
        if( result == null ) {
            return result;
        }
        Class<? extends Object> clazz = result.getClass();
        // Only Number subclasses and Character are wrapped; strings, booleans and other objects
        // are serialized unchanged.
        if( Number.class.isAssignableFrom( clazz ) || Character.class == clazz ) {
            result = new PrimitiveWrapper( result );
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean encryptionRequired() {
        return true;
    }

    /**
     * Init the remote methods
     */
    private Map<String, Method> getMap() {
        // Filled on first use from the interface's declared methods; the emptiness check is
        // repeated under the lock so that two concurrent first calls do not both fill it.
        if (map.isEmpty()) {
            synchronized(map){
                if( map.isEmpty() ) {
                    for( Method m : getRemoteInterface().getDeclaredMethods() ) {
                        map.put(m.getName(), m);
                    }
                }
            }
        }
        return map;
    }
}
