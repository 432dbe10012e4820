// Stand-in for the platform's ad hoc reporting API, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.renderer;

/**
 * A sort order.
 */
public enum SortOrder {
    /** ascending */
    ASCENDING,
    /** descending */
    DESCENDING,
    /** as the data come */
    ORIGINAL
}
