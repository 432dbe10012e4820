// Stand-in for the platform's AHBaseUtils, written from the program's calls; not the maker's code.
package com.inet.adhoc.base;

/**
 * AHBaseUtils.
 */
public class AHBaseUtils {
}
