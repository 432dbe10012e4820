// Stand-in for the platform's RequestFactory, written from the program's calls; not the maker's code.
package com.inet.adhoc.io;

/**
 * RequestFactory.
 */
public class RequestFactory {
}
