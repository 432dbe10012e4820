// Stand-in for the platform's SummaryInfo, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * SummaryInfo.
 */
public class SummaryInfo {
}
