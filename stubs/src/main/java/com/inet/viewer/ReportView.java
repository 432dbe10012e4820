// Stand-in for the platform's ReportView, written from the program's calls; not the maker's code.
package com.inet.viewer;

/**
 * ReportView.
 */
public class ReportView {
}
