// Stand-in for the platform's AHConfig, written from the program's calls; not the maker's code.
package com.inet.adhoc.client;

/**
 * AHConfig.
 */
public class AHConfig {
}
