// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * Gives the default values of a prompt.
 */
public interface DynamicValueProvider {
}
