// Stand-in for the platform's DatabaseOracle, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * DatabaseOracle.
 */
public class DatabaseOracle {
}
