// Stand-in for the platform's ReportViewer, written from the program's calls; not the maker's code.
package com.inet.viewer;

/**
 * ReportViewer.
 */
public class ReportViewer {
}
