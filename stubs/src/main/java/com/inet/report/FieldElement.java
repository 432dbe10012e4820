// Stand-in for the platform's FieldElement, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * FieldElement.
 */
public class FieldElement {
}
