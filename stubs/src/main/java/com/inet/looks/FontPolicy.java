// Stand-in for the platform's look-and-feel font policy, written from the program's calls; not the maker's code.
package com.inet.looks;

/**
 * Chooses the font set of the look and feel.
 */
public interface FontPolicy {

    /**
     * @return the fonts to use
     */
    FontSet getFontSet();
}
