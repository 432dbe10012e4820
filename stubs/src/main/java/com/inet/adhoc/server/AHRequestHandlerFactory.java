// Stand-in for the platform's AHRequestHandlerFactory, written from the program's calls; not the maker's code.
package com.inet.adhoc.server;

/**
 * AHRequestHandlerFactory.
 */
public class AHRequestHandlerFactory {
}
