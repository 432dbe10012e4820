// Stand-in for the platform's DataSourceConfiguration, written from the program's calls; not the maker's code.
package com.inet.report.config.datasource;

/**
 * DataSourceConfiguration.
 */
public class DataSourceConfiguration {
}
