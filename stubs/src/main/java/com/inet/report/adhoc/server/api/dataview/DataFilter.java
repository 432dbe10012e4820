// Stand-in for the platform's DataFilter, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.dataview;

/**
 * DataFilter.
 */
public class DataFilter {
}
