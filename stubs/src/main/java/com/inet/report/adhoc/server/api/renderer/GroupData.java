// Stand-in for the platform's GroupData, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.renderer;

/**
 * GroupData.
 */
public class GroupData {
}
