// Stand-in for the platform's SpellChecker, written from the program's calls; not the maker's code.
package com.inet.jortho;

/**
 * SpellChecker.
 */
public class SpellChecker {
}
