// Stand-in for the platform's DataView_GroupMembers, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.dataview.user;

/**
 * DataView_GroupMembers.
 */
public class DataView_GroupMembers {
}
