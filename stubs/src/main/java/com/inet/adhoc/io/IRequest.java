// Stand-in for the platform's IRequest, written from the program's calls; not the maker's code.
package com.inet.adhoc.io;

/**
 * IRequest.
 */
public class IRequest {
}
