// Stand-in for the platform's AHClientUtils, written from the program's calls; not the maker's code.
package com.inet.adhoc.client;

/**
 * AHClientUtils.
 */
public class AHClientUtils {
}
