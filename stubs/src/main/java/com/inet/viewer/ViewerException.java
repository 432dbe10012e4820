// Stand-in for the platform's ViewerException, written from the program's calls; not the maker's code.
package com.inet.viewer;

/**
 * ViewerException.
 */
public class ViewerException {
}
