// Stand-in for the platform's LanguageChangeEvent, written from the program's calls; not the maker's code.
package com.inet.jortho;

/**
 * LanguageChangeEvent.
 */
public class LanguageChangeEvent {
}
