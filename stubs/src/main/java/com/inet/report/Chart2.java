// Stand-in for the platform's Chart2, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * Chart2.
 */
public class Chart2 {
}
