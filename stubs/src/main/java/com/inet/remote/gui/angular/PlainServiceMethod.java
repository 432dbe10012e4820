// Part of the stand-in for the platform's browser applications: a JSON service method of a name, an input type and a
// function, through which the stand-ins' own platform applications serve their user; not the maker's code.
package com.inet.remote.gui.angular;

import java.io.IOException;
import java.lang.reflect.Type;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

/**
 * A service method that reads its input from JSON, checks a permission of the signed-in user and answers with the
 * result of a function (or of its subclass's run) as JSON.
 * @param <INPUT> the type of the input
 * @param <OUTPUT> the type of the result
 */
public class PlainServiceMethod<INPUT, OUTPUT> extends ServiceMethod<INPUT, OUTPUT> {

    /**
     * The work of the method.
     * @param <INPUT> the type of the input
     * @param <OUTPUT> the type of the result
     */
    public interface Body<INPUT, OUTPUT> {

        /**
         * @param input the input, may be null
         * @return the result
         * @throws Throwable on errors; checked ones other than IOException reach the caller as IOException
         */
        OUTPUT run( INPUT input ) throws Throwable;
    }

    private final String name;
    private final Type inputType;
    private final Permission permission;
    private final Body<INPUT, OUTPUT> body;

    /**
     * @param name the name by which the method is called
     * @param inputType the type of the input, Void for none
     * @param permission the permission that the user needs, null for any signed-in user
     * @param body the work, null where a subclass overrides run
     */
    public PlainServiceMethod( String name, Type inputType, Permission permission, Body<INPUT, OUTPUT> body ) {
        this.name = name;
        this.inputType = inputType;
        this.permission = permission;
        this.body = body;
    }

    @Override
    public String getMethodName() {
        return name;
    }

    @Override
    public short getMethodType() {
        return METHOD_TYPE_JSON;
    }

    @Override
    public Type getInputType() {
        return inputType;
    }

    @Override
    public OUTPUT invoke( HttpServletRequest request, HttpServletResponse response, INPUT input ) throws IOException {
        if( permission != null && !SystemPermissionChecker.checkAccess( permission ) ) {
            throw new AccessDeniedException( permission );
        }
        return run( request, input );
    }

    /**
     * Runs the method for a user who may.
     * @param request the request
     * @param input the input, may be null
     * @return the result
     * @throws IOException on errors
     */
    protected OUTPUT run( HttpServletRequest request, INPUT input ) throws IOException {
        try {
            return body.run( input );
        } catch( IOException | RuntimeException | Error e ) {
            throw e;
        } catch( Throwable th ) {
            throw new IOException( th );
        }
    }
}
