// Stand-in for the platform's ResponseException, written from the program's calls; not the maker's code.
package com.inet.adhoc.io;

/**
 * ResponseException.
 */
public class ResponseException {
}
