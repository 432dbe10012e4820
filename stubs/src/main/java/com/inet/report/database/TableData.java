// Stand-in for the platform's TableData, written from the program's calls; not the maker's code.
package com.inet.report.database;

/**
 * TableData.
 */
public class TableData {
}
