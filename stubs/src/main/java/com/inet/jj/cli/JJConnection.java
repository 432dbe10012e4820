// Stand-in for the platform's jDBC connection of the old client/server driver, written from the program's calls; not the maker's code.
package com.inet.jj.cli;

/**
 * JDBC connection of the old client/server driver.
 */
public class JJConnection {
}
