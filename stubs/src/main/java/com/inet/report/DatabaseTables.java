// Stand-in for the platform's DatabaseTables, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * DatabaseTables.
 */
public class DatabaseTables {
}
