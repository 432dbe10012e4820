// Stand-in for the platform's service method of the browser applications, written from the program's calls; not the maker's code.
package com.inet.remote.gui.angular;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * A call that a browser application makes by name: the web server reads its input from JSON, calls
 * {@link #invoke} for the signed-in user and writes the result as JSON.
 * @param <INPUT> the type of the input
 * @param <OUTPUT> the type of the result
 */
public abstract class ServiceMethod<INPUT, OUTPUT> {

    /** Method type: the input is JSON and the result is written as JSON. */
    public static final short METHOD_TYPE_JSON = 1;

    /** Method type: the method writes its answer itself. */
    public static final short METHOD_TYPE_STREAM = 2;

    /**
     * @return the name by which the clients call the method
     */
    public abstract String getMethodName();

    /**
     * @return {@link #METHOD_TYPE_JSON} or {@link #METHOD_TYPE_STREAM}
     */
    public abstract short getMethodType();

    /**
     * Runs the method.
     * @param request the request
     * @param response the response
     * @param input the input read from JSON, or null
     * @return the result to write as JSON
     * @throws IOException on errors
     */
    public abstract OUTPUT invoke( HttpServletRequest request, HttpServletResponse response, INPUT input ) throws IOException;

    /**
     * @return true if the method may be called without a signed-in user
     */
    public boolean isAnonymousAllowed() {
        return false;
    }

    /**
     * @return the type of the input, taken from the class's type arguments
     */
    public Type getInputType() {
        for( Class<?> c = getClass(); c != null && c != ServiceMethod.class; c = c.getSuperclass() ) {
            Type type = c.getGenericSuperclass();
            if( type instanceof ParameterizedType ) {
                ParameterizedType pt = (ParameterizedType)type;
                if( pt.getRawType() == ServiceMethod.class ) {
                    Type arg = pt.getActualTypeArguments()[0];
                    return arg instanceof TypeVariable ? resolve( (TypeVariable<?>)arg ) : arg;
                }
            }
        }
        return Object.class;
    }

    /**
     * Finds the actual type for a type variable of an intermediate superclass.
     */
    private Type resolve( TypeVariable<?> variable ) {
        for( Class<?> c = getClass(); c != null; c = c.getSuperclass() ) {
            Type type = c.getGenericSuperclass();
            if( type instanceof ParameterizedType && ((ParameterizedType)type).getRawType() == variable.getGenericDeclaration() ) {
                TypeVariable<?>[] params = ((Class<?>)((ParameterizedType)type).getRawType()).getTypeParameters();
                for( int i = 0; i < params.length; i++ ) {
                    if( params[i].getName().equals( variable.getName() ) ) {
                        Type arg = ((ParameterizedType)type).getActualTypeArguments()[i];
                        return arg instanceof TypeVariable ? resolve( (TypeVariable<?>)arg ) : arg;
                    }
                }
            }
        }
        return Object.class;
    }
}
