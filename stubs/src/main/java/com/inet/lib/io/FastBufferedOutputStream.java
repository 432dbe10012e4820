// Stand-in for the platform's buffered output stream, written from the program's calls; not the maker's code.
package com.inet.lib.io;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * Buffered output stream.
 */
public class FastBufferedOutputStream extends BufferedOutputStream {

    /**
     * @param out the stream to write to
     */
    public FastBufferedOutputStream( OutputStream out ) {
        super( out, 8192 );
    }
}
