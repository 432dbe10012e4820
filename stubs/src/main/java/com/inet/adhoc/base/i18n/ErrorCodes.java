// Stand-in for the platform's ErrorCodes, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.i18n;

/**
 * ErrorCodes.
 */
public class ErrorCodes {
}
