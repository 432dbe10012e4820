// Stand-in for the platform's AbstractFormatableColumn, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.renderer;

/**
 * AbstractFormatableColumn.
 */
public class AbstractFormatableColumn {
}
