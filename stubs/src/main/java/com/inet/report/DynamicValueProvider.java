// Stand-in for the platform's DynamicValueProvider, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * DynamicValueProvider.
 */
public class DynamicValueProvider {
}
