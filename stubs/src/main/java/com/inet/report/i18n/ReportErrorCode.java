// Stand-in for the platform's ReportErrorCode, written from the program's calls; not the maker's code.
package com.inet.report.i18n;

/**
 * ReportErrorCode.
 */
public class ReportErrorCode {
}
