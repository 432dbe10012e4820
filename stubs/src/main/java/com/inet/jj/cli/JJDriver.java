// Stand-in for the platform's jDBC driver of the old client/server protocol, written from the program's calls; not the maker's code.
package com.inet.jj.cli;

/**
 * JDBC driver of the old client/server protocol.
 */
public class JJDriver {
}
