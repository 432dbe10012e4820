// Stand-in for the platform's SummaryOperation, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.renderer;

/**
 * SummaryOperation.
 */
public class SummaryOperation {
}
