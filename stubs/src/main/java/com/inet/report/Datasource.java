// Stand-in for the platform's Datasource, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * Datasource.
 */
public class Datasource {
}
