// Stand-in for the platform's DatabaseField, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * DatabaseField.
 */
public class DatabaseField {
}
