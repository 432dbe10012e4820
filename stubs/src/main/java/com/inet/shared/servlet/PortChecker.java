// Stand-in for the platform's checker of free ports, written from the program's calls; not the maker's code.
package com.inet.shared.servlet;

/**
 * Checks the ports of the web server; the setup steps hand it on.
 */
public class PortChecker {
}
