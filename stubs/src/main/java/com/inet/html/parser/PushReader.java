// Stand-in for the platform's push-back reader of the HTML editor's parsers, written from the program's calls; not the maker's code.
package com.inet.html.parser;

import java.io.PushbackReader;
import java.io.Reader;

/**
 * A reader that can push characters back, as the parsers need.
 */
public class PushReader extends PushbackReader {

    /**
     * @param in the source
     */
    public PushReader( Reader in ) {
        super( in, 64 );
    }
}
