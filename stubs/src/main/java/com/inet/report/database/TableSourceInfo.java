// Stand-in for the platform's TableSourceInfo, written from the program's calls; not the maker's code.
package com.inet.report.database;

/**
 * TableSourceInfo.
 */
public class TableSourceInfo {
}
