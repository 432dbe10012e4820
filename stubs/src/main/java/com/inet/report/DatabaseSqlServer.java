// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * The SQL dialect class of a database; the program names it in data source configurations.
 */
public class DatabaseSqlServer extends DatabaseReportData {
}
