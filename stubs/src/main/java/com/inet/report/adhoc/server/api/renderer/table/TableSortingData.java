// Stand-in for the platform's TableSortingData, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.renderer.table;

/**
 * TableSortingData.
 */
public class TableSortingData {
}
