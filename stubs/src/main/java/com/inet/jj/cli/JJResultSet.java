// Stand-in for the platform's result set of the old client/server driver, written from the program's calls; not the maker's code.
package com.inet.jj.cli;

/**
 * Result set of the old client/server driver.
 */
public class JJResultSet {
}
