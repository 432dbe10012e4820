// Stand-in for the platform's TableSource, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * TableSource.
 */
public class TableSource {
}
