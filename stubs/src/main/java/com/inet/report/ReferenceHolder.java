// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * A part of a report that refers to fields.
 */
public interface ReferenceHolder {
}
