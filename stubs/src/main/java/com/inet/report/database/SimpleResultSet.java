// Stand-in for the platform's SimpleResultSet, written from the program's calls; not the maker's code.
package com.inet.report.database;

/**
 * SimpleResultSet.
 */
public class SimpleResultSet {
}
