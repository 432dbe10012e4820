// Stand-in for the platform's UserDictionaryProvider, written from the program's calls; not the maker's code.
package com.inet.jortho;

/**
 * UserDictionaryProvider.
 */
public interface UserDictionaryProvider {
}
