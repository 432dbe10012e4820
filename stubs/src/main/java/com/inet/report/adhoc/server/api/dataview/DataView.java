// Stand-in for the platform's DataView, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.dataview;

/**
 * DataView.
 */
public class DataView {
}
