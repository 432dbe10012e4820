// Stand-in for the platform's BaseDataFactory, written from the program's calls; not the maker's code.
package com.inet.report.database;

/**
 * BaseDataFactory.
 */
public class BaseDataFactory {
}
