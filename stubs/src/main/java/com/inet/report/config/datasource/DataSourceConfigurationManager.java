// Stand-in for the platform's DataSourceConfigurationManager, written from the program's calls; not the maker's code.
package com.inet.report.config.datasource;

/**
 * DataSourceConfigurationManager.
 */
public class DataSourceConfigurationManager {
}
