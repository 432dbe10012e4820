// Stand-in for the platform's buffered input stream, written from the program's calls; not the maker's code.
package com.inet.lib.io;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Buffered input stream.
 */
public class FastBufferedInputStream extends BufferedInputStream {

    /**
     * @param in the stream to read
     */
    public FastBufferedInputStream( InputStream in ) {
        super( in, 8192 );
    }
}
