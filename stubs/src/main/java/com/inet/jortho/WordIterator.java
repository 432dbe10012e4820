// Stand-in for the platform's WordIterator, written from the program's calls; not the maker's code.
package com.inet.jortho;

/**
 * WordIterator.
 */
public class WordIterator {
}
