// Stand-in for the platform's UserDataSourceConfiguration, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.datasource;

/**
 * UserDataSourceConfiguration.
 */
public class UserDataSourceConfiguration {
}
