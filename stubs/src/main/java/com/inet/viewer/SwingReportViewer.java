// Stand-in for the platform's SwingReportViewer, written from the program's calls; not the maker's code.
package com.inet.viewer;

/**
 * SwingReportViewer.
 */
public class SwingReportViewer {
}
