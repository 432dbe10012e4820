// Stand-in for the platform's DataViewConditions, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.datasource;

/**
 * DataViewConditions.
 */
public class DataViewConditions {
}
