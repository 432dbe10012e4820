// Stand-in for the platform's DatabaseMysql, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * DatabaseMysql.
 */
public class DatabaseMysql {
}
