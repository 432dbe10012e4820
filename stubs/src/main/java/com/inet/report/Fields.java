// Stand-in for the platform's Fields, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * Fields.
 */
public class Fields {
}
