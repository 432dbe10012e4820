// Stand-in for the platform's DatabaseReportData, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * DatabaseReportData.
 */
public class DatabaseReportData {
}
