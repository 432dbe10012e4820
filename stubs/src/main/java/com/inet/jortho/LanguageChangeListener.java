// Stand-in for the platform's LanguageChangeListener, written from the program's calls; not the maker's code.
package com.inet.jortho;

/**
 * LanguageChangeListener.
 */
public class LanguageChangeListener {
}
