// Stand-in for the platform's TableColumnData, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.renderer.table;

/**
 * TableColumnData.
 */
public class TableColumnData {
}
