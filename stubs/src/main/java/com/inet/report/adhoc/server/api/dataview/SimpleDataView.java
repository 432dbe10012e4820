// Stand-in for the platform's SimpleDataView, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.dataview;

/**
 * SimpleDataView.
 */
public class SimpleDataView {
}
