// Stand-in for the platform's SortOrder, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.renderer;

/**
 * SortOrder.
 */
public class SortOrder {
}
