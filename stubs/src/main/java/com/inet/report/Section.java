// Stand-in for the platform's Section, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * Section.
 */
public class Section {
}
