// Stand-in for the platform's IRequestHandlerFactory, written from the program's calls; not the maker's code.
package com.inet.adhoc.io;

/**
 * IRequestHandlerFactory.
 */
public class IRequestHandlerFactory {
}
