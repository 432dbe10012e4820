// Stand-in for the platform's DataFactory, written from the program's calls; not the maker's code.
package com.inet.report.database;

/**
 * DataFactory.
 */
public class DataFactory {
}
