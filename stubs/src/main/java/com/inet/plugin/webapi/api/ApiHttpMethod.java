// Stand-in for the platform's web API HTTP methods, written from the program's calls; not the maker's code.
package com.inet.plugin.webapi.api;

/**
 * The HTTP methods of the web API.
 */
public enum ApiHttpMethod {
    GET, POST, PUT, PATCH, DELETE
}
