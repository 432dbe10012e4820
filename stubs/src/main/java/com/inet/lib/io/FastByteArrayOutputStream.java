// Stand-in for the platform's output stream into a byte array, written from the program's calls; not the maker's code.
package com.inet.lib.io;

import java.io.ByteArrayOutputStream;

/**
 * Output stream into a byte array.
 */
public class FastByteArrayOutputStream extends ByteArrayOutputStream {

    /**
     * Creates an empty stream.
     */
    public FastByteArrayOutputStream() {
        super();
    }

    /**
     * @param size the initial size of the buffer
     */
    public FastByteArrayOutputStream( int size ) {
        super( size );
    }

    /**
     * @return a stream that reads the bytes written so far
     */
    public FastByteArrayInputStream getInputStream() {
        return new FastByteArrayInputStream( buf, 0, count );
    }
}
