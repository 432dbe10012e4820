// Stand-in for the platform's AHHelpProvider, written from the program's calls; not the maker's code.
package com.inet.adhoc.base;

/**
 * AHHelpProvider.
 */
public interface AHHelpProvider {
}
