// Stand-in for the platform's Response, written from the program's calls; not the maker's code.
package com.inet.adhoc.io;

/**
 * Response.
 */
public class Response {
}
