// Stand-in for the platform's DataView_Users, written from the program's calls; not the maker's code.
package com.inet.report.adhoc.server.api.dataview.user;

/**
 * DataView_Users.
 */
public class DataView_Users {
}
