// Stand-in for the platform's web API error detail, written from the program's calls; not the maker's code.
package com.inet.plugin.webapi.api;

/**
 * One detail of a web API error: where it is (for example "body" and a property path), its code and message.
 */
public class ApiErrorDetail {

    private final String location;
    private final String path;
    private final String code;
    private final String message;

    /**
     * @param location where the error is, for example "body" or "query"
     * @param path the property path
     * @param code the error code
     * @param message the message
     */
    public ApiErrorDetail( String location, String path, String code, String message ) {
        this.location = location;
        this.path = path;
        this.code = code;
        this.message = message;
    }

    /**
     * @return where the error is
     */
    public String getLocation() {
        return location;
    }

    /**
     * @return the property path
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the error code
     */
    public String getCode() {
        return code;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }
}
