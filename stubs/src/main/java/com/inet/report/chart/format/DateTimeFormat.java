// Stand-in for the platform's DateTimeFormat, written from the program's calls; not the maker's code.
package com.inet.report.chart.format;

/**
 * DateTimeFormat.
 */
public class DateTimeFormat {
}
