// Part of the stand-in for the platform's browser applications: the service methods of the stand-ins' own applications; not the maker's code.
package com.inet.remote.gui.angular;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

/**
 * A service method with JSON input and result, known by its name, for users with one of its permissions (any signed-in
 * user if it names none).
 * @param <INPUT> the type of the input
 */
public abstract class JsonServiceMethod<INPUT> extends ServiceMethod<INPUT, Object> {

    private final String       name;

    private final Permission[] permissions;

    /**
     * @param name the name of the method
     * @param permissions the permissions of which the user needs one
     */
    protected JsonServiceMethod( String name, Permission... permissions ) {
        this.name = name;
        this.permissions = permissions;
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
    public Object invoke( HttpServletRequest request, HttpServletResponse response, INPUT input ) {
        if( permissions.length > 0 && !SystemPermissionChecker.checkAccess( permissions ) ) {
            throw new AccessDeniedException( permissions );
        }
        return run( request, input );
    }

    /**
     * Runs the method for a user who may.
     * @param request the request
     * @param input the input read from JSON, or null
     * @return the result to write as JSON
     */
    protected abstract Object run( HttpServletRequest request, INPUT input );
}
