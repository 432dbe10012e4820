// Stand-in for the platform's RDC, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * RDC.
 */
public class RDC {
}
