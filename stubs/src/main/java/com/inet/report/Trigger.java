// Stand-in for the platform's Trigger, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * Trigger.
 */
public class Trigger {
}
