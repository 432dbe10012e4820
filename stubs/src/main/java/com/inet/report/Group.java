// Stand-in for the platform's Group, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * Group.
 */
public class Group {
}
