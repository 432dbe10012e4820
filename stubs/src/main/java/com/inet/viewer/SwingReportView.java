// Stand-in for the platform's SwingReportView, written from the program's calls; not the maker's code.
package com.inet.viewer;

/**
 * SwingReportView.
 */
public class SwingReportView {
}
