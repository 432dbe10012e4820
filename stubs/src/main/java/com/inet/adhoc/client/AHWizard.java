// Stand-in for the platform's AHWizard, written from the program's calls; not the maker's code.
package com.inet.adhoc.client;

/**
 * AHWizard.
 */
public class AHWizard {
}
