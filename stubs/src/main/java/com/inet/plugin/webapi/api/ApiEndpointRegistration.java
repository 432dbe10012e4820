// Stand-in for the platform's web API endpoint registration, written from the program's calls; not the maker's code.
package com.inet.plugin.webapi.api;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registers a class annotated with {@link com.inet.plugin.webapi.api.annotation.ApiEndpoint} with the web API.
 * @param <T> the endpoint class
 */
public class ApiEndpointRegistration<T> {

    private final Class<T> endpointClass;
    private final Permission permission;

    /**
     * @param endpointClass the endpoint class
     */
    public ApiEndpointRegistration( @Nonnull Class<T> endpointClass ) {
        this( endpointClass, null );
    }

    /**
     * @param endpointClass the endpoint class
     * @param permission the permission a user needs, may be null
     */
    public ApiEndpointRegistration( @Nonnull Class<T> endpointClass, @Nullable Permission permission ) {
        this.endpointClass = endpointClass;
        this.permission = permission;
    }

    /**
     * @return the endpoint class
     */
    public Class<T> getEndpointClass() {
        return endpointClass;
    }

    /**
     * @return true if the current user may use the endpoint
     */
    public boolean isAvailable() {
        return permission == null || SystemPermissionChecker.checkAccess( permission );
    }
}
