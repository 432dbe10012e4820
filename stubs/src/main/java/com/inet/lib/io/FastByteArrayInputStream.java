// Stand-in for the platform's input stream over a byte array, written from the program's calls; not the maker's code.
package com.inet.lib.io;

import java.io.ByteArrayInputStream;

/**
 * Input stream over a byte array.
 */
public class FastByteArrayInputStream extends ByteArrayInputStream {

    /**
     * @param data the bytes to read
     */
    public FastByteArrayInputStream( byte[] data ) {
        super( data );
    }

    /**
     * @param data the bytes
     * @param offset the first byte to read
     * @param length the count of bytes to read
     */
    public FastByteArrayInputStream( byte[] data, int offset, int length ) {
        super( data, offset, length );
    }
}
