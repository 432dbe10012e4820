// Stand-in for the platform's AHConstants, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.page;

/**
 * AHConstants.
 */
public class AHConstants {
}
