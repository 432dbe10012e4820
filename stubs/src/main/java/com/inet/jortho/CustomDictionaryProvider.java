// Stand-in for the platform's CustomDictionaryProvider, written from the program's calls; not the maker's code.
package com.inet.jortho;

/**
 * CustomDictionaryProvider.
 */
public interface CustomDictionaryProvider {
}
