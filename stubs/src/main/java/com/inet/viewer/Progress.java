// Stand-in for the platform's Progress, written from the program's calls; not the maker's code.
package com.inet.viewer;

/**
 * Progress.
 */
public class Progress {
}
