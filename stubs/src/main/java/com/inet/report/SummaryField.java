// Stand-in for the platform's SummaryField, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * SummaryField.
 */
public class SummaryField {
}
