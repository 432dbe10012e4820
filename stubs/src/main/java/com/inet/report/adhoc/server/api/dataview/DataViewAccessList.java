// Stand-in for the platform's DataViewAccessList, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.dataview;

/**
 * DataViewAccessList.
 */
public class DataViewAccessList {
}
