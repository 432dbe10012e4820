// Stand-in for the platform's PropertiesChecker, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * PropertiesChecker.
 */
public interface PropertiesChecker {
}
