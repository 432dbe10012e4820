// Stand-in for the platform's Field, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * Field.
 */
public class Field {
}
