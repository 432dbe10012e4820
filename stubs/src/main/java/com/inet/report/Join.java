// Stand-in for the platform's Join, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * Join.
 */
public class Join {
}
