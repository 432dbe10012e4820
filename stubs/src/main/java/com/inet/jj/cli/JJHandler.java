// Stand-in for the platform's JDBC objects of the old client/server driver, written from the program's calls; not the maker's code.
package com.inet.jj.cli;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * The base of the driver's JDBC objects: each is a proxy of its interfaces whose handler does the members that the
 * program calls; any other member fails with {@link SQLFeatureNotSupportedException}.
 */
abstract class JJHandler implements InvocationHandler {

    /** the proxy of this handler */
    Object proxy;

    /**
     * Creates the proxy of this handler.
     * @param type the interface
     * @return the proxy
     */
    <T> T proxy( Class<T> type ) {
        proxy = Proxy.newProxyInstance( JJHandler.class.getClassLoader(), new Class<?>[] { type }, this );
        return type.cast( proxy );
    }

    @Override
    public Object invoke( Object p, Method method, Object[] args ) throws Throwable {
        String name = method.getName();
        Object[] a = args == null ? new Object[0] : args;
        switch( name ) {
            case "toString":
                if( a.length == 0 ) {
                    return getClass().getSimpleName() + '@' + Integer.toHexString( System.identityHashCode( p ) );
                }
                break;
            case "hashCode":
                if( a.length == 0 ) {
                    return System.identityHashCode( p );
                }
                break;
            case "equals":
                if( a.length == 1 ) {
                    return p == a[0];
                }
                break;
            case "isWrapperFor":
                return ((Class<?>)a[0]).isInstance( p );
            case "unwrap":
                if( ((Class<?>)a[0]).isInstance( p ) ) {
                    return p;
                }
                throw new SQLException( "Not a wrapper for " + a[0] );
            default:
        }
        return call( name, a );
    }

    /**
     * Does a member of the JDBC interface.
     * @param name the member's name
     * @param a the arguments, never null
     * @return the result
     * @throws Exception SQLException and the unchecked ones
     */
    abstract Object call( String name, Object[] a ) throws Exception;

    /**
     * @param name the member
     * @return the exception for a member that the driver does not have
     */
    static SQLException unsupported( String name ) {
        return new SQLFeatureNotSupportedException( "Not supported by the command driver: " + name );
    }
}
