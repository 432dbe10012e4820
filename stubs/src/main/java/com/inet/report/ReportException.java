// Stand-in for the platform's ReportException, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * ReportException.
 */
public class ReportException {
}
