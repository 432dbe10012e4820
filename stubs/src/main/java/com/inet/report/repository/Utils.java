// Stand-in for the platform's Utils, written from the program's calls; not the maker's code.
package com.inet.report.repository;

/**
 * Utils.
 */
public class Utils {
}
