// Stand-in for the platform's AbstractReportingServerPlugin, written from the program's calls; not the maker's code.
package com.inet.report.plugins;

/**
 * AbstractReportingServerPlugin.
 */
public class AbstractReportingServerPlugin {
}
