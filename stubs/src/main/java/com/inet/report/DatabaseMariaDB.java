// Stand-in for the platform's DatabaseMariaDB, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * DatabaseMariaDB.
 */
public class DatabaseMariaDB {
}
