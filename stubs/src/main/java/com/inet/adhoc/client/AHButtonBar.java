// Stand-in for the platform's AHButtonBar, written from the program's calls; not the maker's code.
package com.inet.adhoc.client;

/**
 * AHButtonBar.
 */
public class AHButtonBar {
}
