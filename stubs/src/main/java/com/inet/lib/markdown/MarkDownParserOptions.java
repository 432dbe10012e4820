// Stand-in for the platform's options of the markdown parser, written from the program's calls; not the maker's code.
package com.inet.lib.markdown;

/**
 * Options of the markdown parser.
 */
public class MarkDownParserOptions {

    private boolean scanForHyperlinks = true;

    /** @param scan whether bare http and https addresses become links */
    public void setScanForHyperlinks( boolean scan ) {
        this.scanForHyperlinks = scan;
    }

    /** @return whether bare http and https addresses become links */
    public boolean isScanForHyperlinks() {
        return scanForHyperlinks;
    }
}
