// Stand-in for the platform's ReferenceHolder, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * ReferenceHolder.
 */
public class ReferenceHolder {
}
