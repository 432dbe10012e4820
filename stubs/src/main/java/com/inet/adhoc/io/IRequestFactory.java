// Stand-in for the platform's IRequestFactory, written from the program's calls; not the maker's code.
package com.inet.adhoc.io;

/**
 * IRequestFactory.
 */
public class IRequestFactory {
}
