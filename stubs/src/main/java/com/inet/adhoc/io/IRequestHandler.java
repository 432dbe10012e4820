// Stand-in for the platform's IRequestHandler, written from the program's calls; not the maker's code.
package com.inet.adhoc.io;

/**
 * IRequestHandler.
 */
public interface IRequestHandler {
}
