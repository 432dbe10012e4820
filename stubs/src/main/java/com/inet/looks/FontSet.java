// Stand-in for the platform's look-and-feel font set, written from the program's calls; not the maker's code.
package com.inet.looks;

import javax.swing.plaf.FontUIResource;

/**
 * The fonts of a look and feel.
 */
public interface FontSet {

    /**
     * @param font a default font of the look and feel
     * @return the font to use instead
     */
    FontUIResource adapt( FontUIResource font );
}
