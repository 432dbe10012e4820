// Stand-in for the platform's ReportExceptionFactory, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * ReportExceptionFactory.
 */
public class ReportExceptionFactory {
}
