// Stand-in for the platform's SortField, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * SortField.
 */
public class SortField {
}
