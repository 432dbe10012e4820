// Stand-in for the platform's statement of the old client/server driver, written from the program's calls; not the maker's code.
package com.inet.jj.cli;

/**
 * Statement of the old client/server driver.
 */
public class JJStatement {
}
