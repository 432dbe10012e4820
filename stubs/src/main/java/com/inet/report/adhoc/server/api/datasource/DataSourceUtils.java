// Stand-in for the platform's DataSourceUtils, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.datasource;

/**
 * DataSourceUtils.
 */
public class DataSourceUtils {
}
