// Stand-in for the platform's missing-permission error, written from the program's calls; not the maker's code.
package com.inet.permissions;

import java.net.URL;
import java.util.Arrays;

import com.inet.error.BaseErrorCode;
import com.inet.error.ErrorCode;
import com.inet.error.HasErrorCode;

/**
 * Thrown if the current user lacks a permission or may not access something.
 */
public class AccessDeniedException extends SecurityException implements HasErrorCode {

    private static final long serialVersionUID = 1L;

    private final Permission[] permissions;

    private final ErrorCode errorCode;

    /**
     * Access denied without naming a permission.
     */
    public AccessDeniedException() {
        this( "Access denied.", BaseErrorCode.forbidden );
    }

    /**
     * @param message the message
     */
    public AccessDeniedException( String message ) {
        this( message, BaseErrorCode.forbidden );
    }

    /**
     * @param message the message
     * @param errorCode the error code
     */
    public AccessDeniedException( String message, ErrorCode errorCode ) {
        super( message );
        this.permissions = new Permission[0];
        this.errorCode = errorCode;
    }

    /**
     * @param errorCode the error code
     * @param params the values named in the message
     */
    public AccessDeniedException( ErrorCode errorCode, Object... params ) {
        this( errorCode + (params.length == 0 ? "" : " " + Arrays.toString( params )), errorCode );
    }

    /**
     * @param url the location that may not be accessed
     */
    public AccessDeniedException( URL url ) {
        this( "Access denied: " + url, BaseErrorCode.forbidden );
    }

    /**
     * @param permissions the permissions of which none was given
     */
    public AccessDeniedException( Permission... permissions ) {
        super( "Access denied, one of these permissions is required: " + Arrays.toString( permissions ) );
        this.permissions = permissions.clone();
        this.errorCode = BaseErrorCode.forbidden;
    }

    /**
     * @return the required permissions, may be empty
     */
    public Permission[] getPermissions() {
        return permissions.clone();
    }

    @Override
    public int getErrorCode() {
        return errorCode == null ? 0 : errorCode.getErrorCodeNumber();
    }
}
