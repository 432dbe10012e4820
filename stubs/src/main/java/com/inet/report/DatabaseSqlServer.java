// Stand-in for the platform's DatabaseSqlServer, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * DatabaseSqlServer.
 */
public class DatabaseSqlServer {
}
