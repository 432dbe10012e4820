// Stand-in for the platform's IResponse, written from the program's calls; not the maker's code.
package com.inet.adhoc.io;

/**
 * IResponse.
 */
public class IResponse {
}
