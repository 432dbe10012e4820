// Stand-in for the platform's ErrorResponse, written from the program's calls; not the maker's code.
package com.inet.adhoc.io;

/**
 * ErrorResponse.
 */
public class ErrorResponse {
}
