// Stand-in for the platform's Element, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * Element.
 */
public class Element {
}
