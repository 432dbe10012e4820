// Stand-in for the HTTP entry of the platform's diagnostics application (its service methods, without pages),
// written from the program's diagnostics calls; not the maker's code.
package com.inet.shared.diagnostics;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import com.inet.http.ClientMessageException;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.PlainServiceMethod;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.diagnostics.shared.DumpWidgetExtension;

/**
 * The service methods of the diagnostics, called as "/api?method=NAME" by a user with the diagnostics permission:
 * <ul>
 * <li>"diagnostics.dumps": the registered dumps (key, title, description, button label);</li>
 * <li>"diagnostics.dump" (input: the key of a dump): makes the dump and answers with it as its extension writes
 * it.</li>
 * </ul>
 */
final class DiagnosticsServiceMethods {

    /** The permission to use the diagnostics. */
    private static final Permission PERMISSION = Permission.valueOfExistingOrCreate( "diagnostics" );

    private DiagnosticsServiceMethods() {
    }

    /**
     * Registers the service methods.
     * @param spm the plugin manager
     */
    static void register( ServerPluginManager spm ) {
        spm.register( ServiceMethod.class, new PlainServiceMethod<Void, List<Map<String, Object>>>( "diagnostics.dumps", Void.class, PERMISSION, input -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for( DumpWidgetExtension dump : spm.<DumpWidgetExtension> get( DumpWidgetExtension.class ) ) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put( "key", dump.getKey() );
                entry.put( "title", dump.getTitle() );
                entry.put( "description", dump.getDescription() );
                entry.put( "buttonLabel", dump.getButtonLabel() );
                list.add( entry );
            }
            return list;
        } ) );
        spm.register( ServiceMethod.class, new ServiceMethod<String, Void>() {

            @Override
            public String getMethodName() {
                return "diagnostics.dump";
            }

            @Override
            public short getMethodType() {
                return METHOD_TYPE_STREAM;
            }

            @Override
            public Void invoke( HttpServletRequest request, HttpServletResponse response, String key ) throws IOException {
                if( !SystemPermissionChecker.checkAccess( PERMISSION ) ) {
                    throw new AccessDeniedException( PERMISSION );
                }
                DumpWidgetExtension dump = spm.<DumpWidgetExtension> get( DumpWidgetExtension.class ).stream().filter( d -> d.getKey().equals( key ) )
                                .findFirst().orElseThrow( () -> new ClientMessageException( "Unknown dump: " + key ) );
                dump.generateDump();
                dump.includeDump( javaxResponse( response ) );
                return null;
            }
        } );
    }

    /**
     * The response in the older servlet API that the dumps write to: its calls go to the methods of the same
     * name of the response.
     */
    private static javax.servlet.http.HttpServletResponse javaxResponse( HttpServletResponse response ) {
        javax.servlet.ServletOutputStream out = new javax.servlet.ServletOutputStream() {

            @Override
            public void write( int b ) throws IOException {
                response.getOutputStream().write( b );
            }

            @Override
            public void write( byte[] b, int off, int len ) throws IOException {
                response.getOutputStream().write( b, off, len );
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener( javax.servlet.WriteListener listener ) {
                throw new UnsupportedOperationException();
            }
        };
        return (javax.servlet.http.HttpServletResponse)Proxy.newProxyInstance( DiagnosticsServiceMethods.class.getClassLoader(),
                                                                              new Class<?>[] { javax.servlet.http.HttpServletResponse.class }, ( proxy, method, args ) -> {
            if( method.getName().equals( "getOutputStream" ) ) {
                return out;
            }
            try {
                return (method.getDeclaringClass() == Object.class ? method : HttpServletResponse.class.getMethod( method.getName(), method.getParameterTypes() ))
                                .invoke( response, args );
            } catch( InvocationTargetException e ) {
                throw e.getCause();
            }
        } );
    }
}
