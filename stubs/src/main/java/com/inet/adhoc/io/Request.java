// Stand-in for the platform's Request, written from the program's calls; not the maker's code.
package com.inet.adhoc.io;

/**
 * Request.
 */
public class Request {
}
