// Stand-in for the platform's ColumnInfo, written from the program's calls; not the maker's code.
package com.inet.report.database;

/**
 * ColumnInfo.
 */
public class ColumnInfo {
}
